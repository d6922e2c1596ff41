package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * Estado de un certificado válido.
 * 
 * 
 */
public class GoodStatus extends CertificateStatus {

	/**
	 * A good status carries only the date of the response it came from.
	 */
	public GoodStatus(Date statusDate) {
		super(statusDate);
	}
}
