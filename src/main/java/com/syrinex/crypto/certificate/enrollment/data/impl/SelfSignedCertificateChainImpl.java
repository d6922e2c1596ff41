package com.syrinex.crypto.certificate.enrollment.data.impl;

import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;

import java.security.KeyStore;

/**
 * Entrada de un repositorio cuya cadena es un único certificado autofirmado,
 * pendiente de certificar por la CA.
 * 
 */
public class SelfSignedCertificateChainImpl extends PrivateKeyCertificateChainImpl
		implements SelfSignedCertificateChain {

	/**
	 * No check is made that the entry really holds a single self-signed certificate; the caller
	 * guarantees it.
	 */
	public SelfSignedCertificateChainImpl(KeyStore keyStore, String alias) {
		super(keyStore, alias);
	}
}
