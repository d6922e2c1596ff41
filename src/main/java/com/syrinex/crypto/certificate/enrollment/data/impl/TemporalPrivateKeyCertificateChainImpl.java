package com.syrinex.crypto.certificate.enrollment.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;

import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

/**
 * Cadena emitida por la CA para la clave de una cadena autofirmada, aún no
 * aceptada en el repositorio: la misma clave con la nueva cadena.
 * 
 */
public class TemporalPrivateKeyCertificateChainImpl extends CertificateChainImpl
		implements TemporalPrivateKeyCertificateChain {

	/**
	 * Cadena que tiene la clave privada.
	 */
	private PrivateKeyCertificateChain keyChain;

	/**
	 * The certificates come from the CA, while the key stays in the original entry. Nothing is
	 * stored until the chain is accepted.
	 */
	public TemporalPrivateKeyCertificateChainImpl(PrivateKeyCertificateChain keyChain,
			X509Certificate[] certificateChain) {
		super(certificateChain);
		this.keyChain = keyChain;
	}

	/**
	 * The password is the one protecting the original entry.
	 */
	public PrivateKey getPrivateKey(char[] password) throws UnrecoverableKeyException {
		return keyChain.getPrivateKey(password);
	}
}
