package com.syrinex.crypto.certificate.status.data;

import com.syrinex.crypto.certificate.data.CertificateChain;

/**
 * Información de estado de certificados firmada por un servidor de estado; su
 * cadena es la del firmante.
 * 
 * 
 */
public interface CertificateStatusCertificateChain extends CertificateChain {

	/**
	 * Verifica la firma de la información de estado.
	 * 
	 * @return true si la firma es válida.
	 */
	public boolean verify();

	/**
	 * Obtiene el estado del certificado principal de una cadena.
	 * 
	 * @param certChain
	 *            Cadena consultada.
	 * @return Estado, o null si la información no incluye ese certificado.
	 */
	public CertificateStatus getStatus(CertificateChain certChain);
}
