/*
 * Implements the request side of timestamping over a transport that subclasses supply.
 * requestTSToken(byte[]) hashes the data into a request with a fresh nonce. The protected overload
 * refuses to go on unless the connected flag is set, lets the subclass's getTimeStampResponse do
 * the exchange, and checks the reply against the request and its signer certificate. Only a
 * granted token is then wrapped as a certificate chain. Subclasses own the connection state, which
 * connect sets and disconnect clears.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import com.pelravex.ca.message.cms.CMSHelper;
import com.pelravex.common.GenericBase;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public abstract class BasicTimestampResponder extends GenericBase implements TimestampResponder {

	/**
	 * This is a bit length, not a byte count, so getNonce returns a value from 0 to 2^32 - 1, that
	 * is, up to 4294967295.
	 */
	protected static final int NONCE_LENGTH = 32;
	
	
	private String url;
	/**
	 * Supplies the partner and service names that the HTTP subclass adds to its request URLs.
	 */
	TimestampService tsService;
	/**
	 * Package-private so the subclass can set it; requestTSToken rejects every request while it is
	 * false.
	 */
	boolean connected;
	Random random;
	
	public BasicTimestampResponder(String url, TimestampService tsService) {
		this.url = url;
		this.tsService = tsService;
		this.random = new Random();
	}
	
	public String getURL() {
		return url;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Called once per request, so each request carries its own nonce, which the response is later
	 * validated against.
	 */
	protected BigInteger getNonce() {
		return new BigInteger(NONCE_LENGTH, random);
	}
	
	/**
	 * Devuelve el TimeStampResponse correspondiente al TimeStampRequest indicado.
	 *  
	 * @return la respuesta (RFC 3161) a la petición recibida
	 */
	protected abstract TimeStampResponse getTimeStampResponse(TimeStampRequest tsRequest) throws CommunicationException, BadFormatException;
	
	/**
	 * The request carries a 20-byte SHA-1 digest of the data, not the data itself; a null array
	 * fails with NullPointerException at the update call.
	 */
	protected TimeStampRequest getTimeStampRequest(byte[] data) {
		SHA1Digest sha1Digest =  new SHA1Digest();
		byte[] digestion = new byte[sha1Digest.getDigestSize()];
		sha1Digest.update(data, 0, data.length);
		sha1Digest.doFinal(digestion, 0);
		
		TimeStampRequestGenerator tsRequestGen = new TimeStampRequestGenerator();
		// Asks the authority to embed its certificates in the token; validateTSResponse and
		// TimestampTokenCertificateChainImpl both read the signer chain from the token's
		// certificate store, so they depend on this.
		tsRequestGen.setCertReq(true);
		
		BigInteger tsNonce = this.getNonce();
			
		TimeStampRequest tsRequest = tsRequestGen.generate(CMSSignedDataGenerator.DIGEST_SHA1, digestion, tsNonce);
		return tsRequest;
	}
	
	public TimestampTokenCertificateChain requestTSToken(byte[] data) throws CommunicationException, BadFormatException {
		TimeStampRequest tsRequest = getTimeStampRequest(data);
		
		TimeStampResponse tsResp = requestTSToken(tsRequest);
		
		// validateTSResponse returns early without checking any token for a non-granted reply, so
		// this check is what rejects such replies, putting the numeric status and its text in the
		// message.
		if (tsResp.getStatus() != PKIStatus.GRANTED)
			throw new BadFormatException("TSA responded with status = "+tsResp.getStatus()+
									" ("+tsResp.getStatusString()+").");
	
		TimestampTokenCertificateChain tsChain =
					new TimestampTokenCertificateChainImpl(tsResp.getTimeStampToken());
		
		return tsChain;
	}
	
	/**
	 * Fails with CommunicationException before any exchange when connect has not succeeded or
	 * disconnect has already run.
	 */
	protected TimeStampResponse requestTSToken(TimeStampRequest tsRequest) throws CommunicationException, BadFormatException {
		if (!isConnected()) {
			throw new CommunicationException("Timestamp Responder not connected with remote server");
		}
		
		TimeStampResponse tsResp = getTimeStampResponse (tsRequest);
	
		this.validateTSResponse(tsRequest, tsResp);
		
		return tsResp;
	}
	
	/**
	 * Checks in this order: the response against its request, then the status, then the token
	 * signature against the first certificate of the signer's chain.
	 */
	private void validateTSResponse(TimeStampRequest tsRequest,
					TimeStampResponse tsResponse) throws BadFormatException {
		TimeStampToken token;
		try {
			// A response that does not match the request surfaces as TSPValidationException.
			tsResponse.validate(tsRequest);
			
			if (tsResponse.getStatus() != PKIStatus.GRANTED){ 
				return;
			}
			
			token = tsResponse.getTimeStampToken();
			
			X509Certificate tsaCert;
			try {
				// Needs the BouncyCastle provider registered under the name BC; if it is absent,
				// the NoSuchProviderException ends as IllegalStateException.
				CertStore certStore = token.getCertificatesAndCRLs("Collection", "BC");			
				X509Certificate[] certChain = CMSHelper.getCertificationChain(token.getSID(), certStore);
				// The first element of the chain built for the token's signer id is used as the
				// TSA certificate whose key verifies the token.
				tsaCert = certChain[0];
			} catch (CertStoreException ex) {
				throw new BadFormatException("Error accessing X509Certificates" + 
													" inside TimeStampToken");
			} catch (IOException ex ) {
				throw new BadFormatException("Error accessing X509Certificates" + 
													" inside TimeStampToken");
			} catch (CMSException ex ) {
				throw new BadFormatException("Error accessing X509Certificates" + 
													" inside TimeStampToken");
			} 
			
			try {
				// A certificate outside its validity period gets its own BadFormatException
				// message.
				token.validate(tsaCert, "BC");
			} catch (CertificateNotYetValidException ex) {
				throw new BadFormatException(
						"TSA certificate not yet valid to sign timestamp tokens");
			} catch (CertificateExpiredException ex) {
				throw new BadFormatException("TSA certificate expired");
			} 

		} catch( TSPValidationException ex) {
			// Caught ahead of TSPException, of which it is a subclass, so validation failures are
			// reported as bad input rather than internal errors.
			throw new BadFormatException("Unexpected exception validating TS certificate", ex);
		} catch (TSPException tspEx) {
			throw new IllegalStateException("Error interno al validar un TimeStampResponse");
		} catch (NoSuchAlgorithmException nsaEx) {
			throw new IllegalStateException("Error interno al validar un TimeStampResponse");
		} catch (NoSuchProviderException nspEx) {
			throw new IllegalStateException("Error interno al validar un TimeStampResponse");
		} 
	}
	
	/**
	 * Returns the local clock's current time; no request is sent to the server.
	 */
	public Date getServerTime() throws CommunicationException {
		
		return new Date();
	}

	/**
	 * If the object is collected while still connected, the subclass's disconnect runs to end the
	 * remote session.
	 */
	protected void finalize() throws Throwable {
		if (isConnected()) {
			this.disconnect();
		}
	}
}
