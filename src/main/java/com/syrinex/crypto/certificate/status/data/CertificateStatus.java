package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * Estado de un certificado según una respuesta de estado. Un estado que no es
 * {@link GoodStatus} ni {@link RevokedStatus} es desconocido.
 * 
 * 
 */
public class CertificateStatus {

	/**
	 * Fecha en que se dio el estado.
	 */
	private Date statusDate;

	/**
	 * Crea el estado.
	 * 
	 * @param statusDate
	 *            Fecha en que se dio el estado.
	 */
	public CertificateStatus(Date statusDate) {
		this.statusDate = statusDate;
	}

	/**
	 * Obtiene la fecha en que se dio el estado (thisUpdate de OCSP).
	 * 
	 * @return Fecha.
	 */
	public Date getStatusDate() {
		// Returns the stored Date itself, so changing it changes this status too.
		return statusDate;
	}
}
