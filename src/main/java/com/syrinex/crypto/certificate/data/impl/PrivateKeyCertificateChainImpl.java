package com.syrinex.crypto.certificate.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Cadena de certificados de una entrada de un repositorio de claves, cuya
 * clave se lee del repositorio con la contraseña dada.
 * 
 * 
 */
public class PrivateKeyCertificateChainImpl extends CertificateChainImpl
		implements PrivateKeyCertificateChain {

	/**
	 * Repositorio que contiene la clave.
	 */
	protected KeyStore keyStore;

	/**
	 * Alias de la entrada en el repositorio.
	 */
	protected String alias;

	/**
	 * Crea la cadena de la entrada dada.
	 * 
	 * @param keyStore
	 *            Repositorio de claves.
	 * @param alias
	 *            Alias de la entrada.
	 */
	public PrivateKeyCertificateChainImpl(KeyStore keyStore, String alias) {
		// The certificates are read once, here. The key is read from the store on every
		// getPrivateKey call.
		super(readChain(keyStore, alias));
		this.keyStore = keyStore;
		this.alias = alias;
	}

	private static X509Certificate[] readChain(KeyStore keyStore, String alias) {
		try {
			Certificate[] chain = keyStore.getCertificateChain(alias);
			// getCertificateChain returns null both for an unknown alias and for a
			// certificate-only entry.
			if (chain == null) {
				throw new IllegalArgumentException("No existe la entrada " + alias);
			}
			X509Certificate[] result = new X509Certificate[chain.length];
			// arraycopy throws ArrayStoreException if any certificate in the chain is not X.509.
			System.arraycopy(chain, 0, result, 0, chain.length);
			return result;
		} catch (GeneralSecurityException ex) {
			throw new IllegalArgumentException("No existe la entrada " + alias, ex);
		}
	}

	/**
	 * @see PrivateKeyCertificateChain#getPrivateKey(char[])
	 */
	public PrivateKey getPrivateKey(char[] password)
			throws UnrecoverableKeyException {
		try {
			// An unknown alias gives null. Failures other than a wrong password become unchecked.
			return (PrivateKey) keyStore.getKey(alias, password);
		} catch (UnrecoverableKeyException ex) {
			// This rethrow must come before the general catch. UnrecoverableKeyException is a
			// GeneralSecurityException and would otherwise be wrapped.
			throw ex;
		} catch (GeneralSecurityException ex) {
			throw buildIllegalStateException(ex);
		}
	}
}
