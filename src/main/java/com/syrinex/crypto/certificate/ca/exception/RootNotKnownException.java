package com.syrinex.crypto.certificate.ca.exception;

import java.security.cert.X509Certificate;

/**
 * <code>RootNotKnownException</code> se lanza cuando un sistema no posee como
 * conocida una cierta raíz.
 * 
 * 
 */
public class RootNotKnownException extends ChainValidityException {

	/**
	 * Raíz no conocida.
	 */
	X509Certificate root;

	/**
	 * Crea la excepción especificando la raíz.
	 * 
	 * @param root
	 *            Raíz.
	 */
	public RootNotKnownException(X509Certificate root) {
		// The root must not be null, because its subject name is read for the message before the
		// field is stored.
		super("La raiz " + root.getSubjectX500Principal()
				+ " no es conocida.");
		this.root = root;
	}

	/**
	 * Obtiene la raíz desconocida.
	 * 
	 * @return Certificado raíz.
	 */
	public X509Certificate getUnkownRoot() {
		return root;
	}
}
