package com.syrinex.crypto.certificate.ca.exception;

import java.security.cert.X509Certificate;

/**
 * Se lanza cuando se produce un error al validar la firma de un certificado.
 * 
 * 
 */
public class InvalidCertificateSignatureException extends
		ChainValidityException {

	/**
	 * Certificado firmado inválidamente.
	 */
	X509Certificate invalidCert;

	/**
	 * Supuesto firmador del certificado.
	 */
	X509Certificate rootCert;

	/**
	 * Construye la excepción especificando el certificado que ha sido firmado
	 * inválidamente y la excepción que lo causó.
	 * 
	 * @param invalidCert
	 *            Certificado que no se ha firmado correctamente.
	 * @param rootCert
	 *            Certificado que supuestamente firmó al certificado inválido.
	 * @param cause
	 *            Causa.
	 */
	public InvalidCertificateSignatureException(X509Certificate invalidCert,
			X509Certificate rootCert, Throwable cause) {
		super("El certificado " + invalidCert.getSubjectX500Principal()
				+ " no está firmado correctamente por "
				+ rootCert.getSubjectX500Principal() + ".", cause);
		this.invalidCert = invalidCert;
		this.rootCert = rootCert;
	}

	/**
	 * Se obtiene el certificado que no fué firmado correctamente.
	 * 
	 * @return Certificado.
	 */
	public X509Certificate getInvalidSignedCert() {
		return invalidCert;
	}

	/**
	 * Supuesto firmador del certificado no firmado correctamente.
	 * 
	 * @return Firmador.
	 */
	public X509Certificate getInvalidSignerCert() {
		return rootCert;
	}
}
