package com.syrinex.crypto.certificate.status.data;

/**
 * Respuesta OCSP como información de estado de certificados.
 * 
 * 
 */
public interface OCSPResponseCertificateChain extends
		CertificateStatusCertificateChain {
}
