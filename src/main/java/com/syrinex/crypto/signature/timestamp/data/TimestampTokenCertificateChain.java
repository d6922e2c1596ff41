package com.syrinex.crypto.signature.timestamp.data;

import com.syrinex.crypto.signature.data.SignatureCertificateChain;

import java.math.BigInteger;
import java.util.Date;

public interface TimestampTokenCertificateChain extends SignatureCertificateChain {

	public Date getTimestamp();
	
	/**
	 * Si el Timestamping Responder no está habilitado para encadenar sellos de tiempo no se utiliza
	 * el encadenamiento y en todos estos valores se devuelve un array vacío.
	 */
	public byte[] getPreviousHash();
	/**
	 * Si el Timestamping Responder no está habilitado para encadenar sellos de tiempo no se utiliza
	 * el encadenamiento y en todos estos valores se devuelve un array vacío.
	 */
	public byte[] getCurrentHash();
	/**
	 * Si el Timestamping Responder no está habilitado para encadenar sellos de tiempo no se utiliza
	 * el encadenamiento y en todos estos valores se devuelve un array vacío.
	 */
	public byte[] getNextHash();

	/**
	 * True only when the SHA-1 digest of data equals the message imprint held in the token.
	 */
	public boolean checkTimestampedData(byte[] data);
	
	/**
	 * Serial number the authority assigned to this token.
	 */
	public BigInteger getSerialNumber();
}
