/*
 * Wraps a granted timestamp token as a signature certificate chain, taking the signer's
 * certificate chain and signer information from the token. It also reads optional hash-chaining
 * values from the signer's unsigned attributes. Accessors read the token's info for its time,
 * serial and message imprint. getEncoded rebuilds the token from the current signer information
 * before encoding it.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import com.pelravex.ca.message.cms.CMSHelper;
import com.syrinex.crypto.signature.data.impl.SignatureCertificateChainImpl;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.math.BigInteger;
import java.security.cert.CertStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.tsp.TimeStampToken;

public class TimestampTokenCertificateChainImpl extends SignatureCertificateChainImpl implements
					TimestampTokenCertificateChain {

	TimeStampToken tsToken;
	
	private HashLink hashLink;
	
	public TimestampTokenCertificateChainImpl(TimeStampToken tsToken) {
		// The base is built empty, and its certificateChain and signerInfo fields are filled from
		// the token below; any failure is rethrown as an IllegalStateException.
		super(null, null);
		try {
			CertStore tsTokenCertStore = tsToken.getCertificatesAndCRLs("Collection", "BC");
			this.certificateChain = CMSHelper.getCertificationChain(tsToken.getSID(),
					tsTokenCertStore);
			this.signerInfo = tsToken.toCMSSignedData().getSignerInfos().get(tsToken.getSID());
			this.tsToken = tsToken;
			try{
				// getUnsignedAttributes yields null when the signer has no unsigned attributes.
				// The resulting NullPointerException from HashLink leaves hashLink null, so the
				// hash getters fall back to empty arrays.
				this.hashLink = new HashLink(signerInfo.getUnsignedAttributes());
			}catch (NullPointerException npe) { } //La propiedad de encadenamiento es opcional
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}
	
	public Date getTimestamp() {
		return this.tsToken.getTimeStampInfo().getGenTime();
	}
	
	public byte[] getPreviousHash() {
		return this.hashLink != null ? this.hashLink.getPreviousHash() : new byte[0];
	}
	public byte[] getCurrentHash() {
		return this.hashLink != null ? this.hashLink.getCurrentHash() : new byte[0];
	}
	public byte[] getNextHash() {
		return this.hashLink != null ? this.hashLink.getNextHash() : new byte[0];
	}
	
	/**
	 * Always hashes with SHA-1, matching the requests built by BasicTimestampResponder; a 32-byte
	 * imprint from another algorithm never equals this 20-byte digest, so it gives false.
	 */
	public boolean checkTimestampedData(byte[] data) {
		SHA1Digest sha1Digest =  new SHA1Digest();
		byte[] digestion = new byte[sha1Digest.getDigestSize()];
		sha1Digest.update(data, 0, data.length);
		sha1Digest.doFinal(digestion, 0);
		
		return Arrays.equals(digestion, this.tsToken.getTimeStampInfo().getMessageImprintDigest());
	}
	
	public BigInteger getSerialNumber() {
		return this.tsToken.getTimeStampInfo().getSerialNumber();
	}
	
	public byte[] getEncoded() {
		try {
			CMSSignedData cmsSignedData = this.tsToken.toCMSSignedData();
			SignerInformationStore signerInfoStore = new SignerInformationStore( Collections.singletonList(this.getSignerInformation()));
			
			// Replaces the held token, so later calls such as getTimestamp read the rebuilt token,
			// which carries only the current signer information.
			this.tsToken = new TimeStampToken(CMSSignedData.replaceSigners(cmsSignedData, signerInfoStore));
			return this.tsToken.getEncoded();
		}catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}
}
