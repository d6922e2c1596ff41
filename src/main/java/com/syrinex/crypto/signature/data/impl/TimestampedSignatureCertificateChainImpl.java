/*
 * Stores a signer's certificate chain together with the data of the time-stamp token on that
 * signature: the time-stamping authority's own chain, the generation time, the serial number and
 * an optional hash link read from the authority's unsigned attributes. The status check is
 * overridden so that a revoked signing certificate counts as good when the revocation came after
 * the time-stamp. This holds only when the authority's chain verifies and its certificate is good,
 * or was revoked for cessation of operation. The calendar getters read their fields from the
 * stored generation time.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.HashLink;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TimestampedSignatureCertificateChainImpl extends SignatureCertificateChainImpl implements TimestampedSignatureCertificateChain 
{
  /**
   * A fixed 20-byte array shared by every instance, returned by the hash getters when no hash link
   * was built.
   */
  private static final byte[] EMPTY_HASH=new byte[20];

	private SignatureCertificateChain timestampChain;
	/**
	 * Calendar.getInstance uses the default time zone, so the year-through-second getters give
	 * local fields of the generation time.
	 */
	private Calendar timestampCalendar = Calendar.getInstance();
	private BigInteger timestampSerialNumber;
	private HashLink hashLink;
	
	public TimestampedSignatureCertificateChainImpl(
			X509Certificate[] signerCertChain,
			SignerInformation mainSignerInfo,
			X509Certificate[] timestampCertChain,
			SignerInformation tsaSignerInfo, 
			TimeStampTokenInfo tokenInfo) 
	{
		super(signerCertChain, mainSignerInfo);
		
		timestampChain = new SignatureCertificateChainImpl(
									timestampCertChain,
									tsaSignerInfo);
		timestampCalendar.setTime(tokenInfo.getGenTime());
		timestampSerialNumber=tokenInfo.getSerialNumber();
		try
		{
			// If building the HashLink throws NullPointerException, the error is dropped and
			// hashLink stays null, which the hash getters below handle.
			hashLink=new HashLink(tsaSignerInfo.getUnsignedAttributes());
		}
		catch (NullPointerException npe) {};
	}

	public SignatureCertificateChain getTimestampChain() 
	{
		return timestampChain;
	}

	public Date getTimestampDate() 
	{
		return timestampCalendar.getTime();
	}

	public int getTimestampYear() 
	{
		return timestampCalendar.get(Calendar.YEAR);
	}

	public int getTimestampMonth() 
	{
		// Calendar months count from zero, so a token made in January returns 0 and one made in
		// December returns 11.
		return timestampCalendar.get(Calendar.MONTH);
	}

	public int getTimestampDay() 
	{
		return timestampCalendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getTimestampHour() 
	{
		return timestampCalendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getTimestampMinute() 
	{
		return timestampCalendar.get(Calendar.MINUTE);
	}

	public int getTimestampSecond()
	{
		return timestampCalendar.get(Calendar.SECOND);
	}
	public String getTimeStampSerialNumber()
	{
		return timestampSerialNumber.toString();
	}
	public byte[] getPreviousHash()
	{
		if(hashLink==null)
		{
		  return EMPTY_HASH;
		}
		return hashLink.getPreviousHash();
	}
	public byte[] getCurrentHash()
	{
		if(hashLink==null)
		{
			  return EMPTY_HASH;
		}
		return hashLink.getCurrentHash();
	}
	public byte[] getNextHash()
	{
		if(hashLink==null)
		{
			  return EMPTY_HASH;
		}
		return hashLink.getNextHash();
	}
	
	/**
	 * Sobreescribe el método de la superclase para que tenga en cuenta si el
	 * certificado ha sido revocado después de la fecha del sellado de tiempo.
	 */
	public CertificateStatus checkMainCertificateStatus() 
		throws BadFormatException, ChainValidityException, CommunicationException 
	{
		CertificateStatus certStatus = super.checkMainCertificateStatus();
		
		if (!(certStatus instanceof RevokedStatus))
		{
			return certStatus;
		}
		RevokedStatus revCertStatus = (RevokedStatus) certStatus;
		SignatureCertificateChain tstSignCertChain = getTimestampChain();
		// If the authority's own chain does not verify, the time-stamp cannot vouch for the
		// signing time and the revocation stands.
		if (!tstSignCertChain.verify())
		{
			return revCertStatus;
		}
		CertificateStatus tsaCertStatus = tstSignCertChain.checkMainCertificateStatus();
		if (tsaCertStatus instanceof UnknownStatus)
		{
			return revCertStatus;
		}
		if (tsaCertStatus instanceof GoodStatus)
		{
			return goodStatusIfRevokedAfterTimestamp(revCertStatus);
		}
		// Any status that is neither unknown nor good is assumed here to be RevokedStatus.
		RevokedStatus revTSACertStatus = (RevokedStatus) tsaCertStatus;
		// A time-stamping authority that only stopped operating still issued valid tokens before
		// then, so its time is accepted; any other revocation reason, such as key compromise,
		// leaves the signer revoked.
		if (revTSACertStatus.getRevocationReason() == CRLReason.cessationOfOperation)
		{
			return goodStatusIfRevokedAfterTimestamp(revCertStatus);
		}
		return revCertStatus;
	}
	private CertificateStatus goodStatusIfRevokedAfterTimestamp(RevokedStatus revCertStatus)
	{
		// For example, a signer revoked at 12:00 with a time-stamp at 10:00 becomes good, while a
		// revocation at 09:00 stays revoked; a revocation at exactly the time-stamp time also
		// stays revoked, because after is strict.
		if (revCertStatus.getRevocationTime().after(getTimestampDate()))
		{
			return new GoodStatus(); //revocado despues de fecha del sellado.
		}
		return revCertStatus;
	}
}
