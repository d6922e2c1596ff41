package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * Estado de un certificado revocado.
 * 
 * 
 */
public class RevokedStatus extends CertificateStatus {

	/**
	 * Fecha de revocación.
	 */
	private Date revocationTime;

	/**
	 * Motivo de revocación (CRLReason).
	 */
	private int revocationReason;

	public RevokedStatus(Date statusDate, Date revocationTime, int revocationReason) {
		super(statusDate);
		this.revocationTime = revocationTime;
		this.revocationReason = revocationReason;
	}

	public Date getRevocationTime() {
		return revocationTime;
	}

	/**
	 * A CRLReason code. It is unspecified when the OCSP response gave no reason.
	 */
	public int getRevocationReason() {
		return revocationReason;
	}
}
