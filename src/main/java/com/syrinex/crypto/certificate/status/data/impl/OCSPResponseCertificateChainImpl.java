/*
 * Wraps a basic OCSP response as a certificate chain built from the certificates embedded in the
 * response, so the signer's chain comes from the response itself. verify checks the response
 * signature with the main certificate's public key. getStatus rebuilds the OCSP identifier of a
 * queried chain and maps the matching entry to GoodStatus, RevokedStatus or a plain
 * CertificateStatus. Library failures are rethrown unchecked.
 */
package com.syrinex.crypto.certificate.status.data.impl;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.SingleResp;

/**
 * Respuesta OCSP básica; su cadena es la del servidor OCSP que la firma,
 * incluida en la respuesta.
 * 
 * 
 */
public class OCSPResponseCertificateChainImpl extends CertificateChainImpl
		implements OCSPResponseCertificateChain {

	/**
	 * Respuesta OCSP.
	 */
	private BasicOCSPResp basicOCSPResp;

	/**
	 * Crea la cadena a partir de la respuesta.
	 * 
	 * @param basicOCSPResp
	 *            Respuesta OCSP básica.
	 */
	public OCSPResponseCertificateChainImpl(BasicOCSPResp basicOCSPResp) {
		super(readCerts(basicOCSPResp));
		this.basicOCSPResp = basicOCSPResp;
	}

	/**
	 * Runs before the field is set because the superclass constructor needs the certificates; any
	 * parsing or provider failure becomes an IllegalArgumentException, so a response with
	 * unreadable certificates cannot be wrapped.
	 */
	private static X509Certificate[] readCerts(BasicOCSPResp basicOCSPResp) {
		try {
			return basicOCSPResp.getCerts("BC");
		} catch (Exception ex) {
			throw new IllegalArgumentException("Certificados de la respuesta OCSP ilegibles", ex);
		}
	}

	/**
	 * @see com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain#verify()
	 */
	public boolean verify() {
		try {
			return basicOCSPResp.verify(getMainCertificate().getPublicKey(), "BC");
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * @see com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain#getStatus(CertificateChain)
	 */
	public CertificateStatus getStatus(CertificateChain certChain) {
		X509Certificate[] chain = certChain.getMainCertificateChain();
		// The issuer is the second certificate when there is one, otherwise the certificate
		// itself; for a chain leaf, intermediate, root the ID uses the intermediate. The request
		// must be built with the same rule, or no entry will equal this ID.
		X509Certificate issuer = chain[chain.length > 1 ? 1 : 0];
		SingleResp[] responses = basicOCSPResp.getResponses();
		try {
			CertificateID certID = new CertificateID(CertificateID.HASH_SHA1, issuer,
					chain[0].getSerialNumber());
			for (int i = 0; i < responses.length; i++) {
				if (certID.equals(responses[i].getCertID())) {
					Object status = responses[i].getCertStatus();
					// The library reports a good status as null; any non-revoked status object
					// falls through to a plain CertificateStatus, which stands for unknown.
					if (status == null) {
						return new GoodStatus(responses[i].getThisUpdate());
					}
					if (status instanceof org.bouncycastle.ocsp.RevokedStatus) {
						org.bouncycastle.ocsp.RevokedStatus revoked = (org.bouncycastle.ocsp.RevokedStatus) status;
						return new RevokedStatus(responses[i].getThisUpdate(),
								revoked.getRevocationTime(), revoked.hasRevocationReason() ? revoked.getRevocationReason() : CRLReason.unspecified);
					}
					return new CertificateStatus(responses[i].getThisUpdate());
				}
			}
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
		// Only the first matching entry is used; null means the response holds no entry for this
		// certificate.
		return null;
	}

	/**
	 * Obtiene la respuesta OCSP básica (BasicOCSPResponse) en DER.
	 */
	public byte[] getEncoded() {
		try {
			return basicOCSPResp.getEncoded();
		} catch (IOException ex) {
			throw buildIllegalStateException(ex);
		}
	}
}
