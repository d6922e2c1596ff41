package com.syrinex.crypto.certificate.data;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.ocsp.CertificateStatus;

/**
 * Cadena de certificados relacionados jerárquicamente, desde el certificado
 * principal hasta su raíz.
 * 
 * 
 */
public interface CertificateChain {

	/**
	 * Exporta el certificado principal, con sus emisores, a HTML.
	 */
	public void exportToHTML(OutputStream outputStream) throws IOException,
			BadFormatException;

	/**
	 * Exporta el certificado principal, con sus emisores, a XML.
	 */
	public void exportToXML(OutputStream outputStream) throws IOException;

	/**
	 * Obtiene el certificado principal de la cadena.
	 */
	public X509Certificate getMainCertificate();

	/**
	 * Obtiene la cadena completa, empezando por el certificado principal.
	 */
	public X509Certificate[] getMainCertificateChain();

	/**
	 * Obtiene la cadena del emisor del certificado principal.
	 */
	public CertificateChain getIssuerCertificateChain();

	/**
	 * Consulta por OCSP el estado del certificado principal.
	 */
	public CertificateStatus checkMainCertificateStatus()
			throws BadFormatException, ChainValidityException,
			CommunicationException;

	/**
	 * Obtiene la codificación de la cadena.
	 */
	public byte[] getEncoded();
}
