/*
 * Handles signatures in plain CMS form, with either encapsulated or detached content. Reading
 * fills the inherited dataToSign, certStore and signer list: readSignatureFromStream takes the
 * content from inside the CMS structure, while readSignatureFromStreams reads the content first
 * and then parses the signature against it, so dataToSign must be set before the CMSSignedData is
 * built. Writing either copies the raw content bytes or encodes a fresh structure from the
 * inherited buildSignedData, with its flag set to true or false.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.exception.BadFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Clase que implementa un archivo firmado con el estandar CMS/CAdES.
 * 
 *
 */
public class SignedDataCMS extends BasicCMSSignedData{
    	
	/** Tamano */
	int size;
	
	/**
	 * Construye un objeto de SignedDataCMS para CMS. Establece el VendorId y el softCode.
	 * 
	 * @param defVendor
	 * @param defSoftCode
	 */
	public SignedDataCMS(String defVendor, String defSoftCode){
		super(defVendor,defSoftCode);
	}

	@Override
	public String getEnvelopeFormatName() {
		return "CMS";
	}

	@Override
	public String getContentFileName() {
		// No file name is kept for CMS content, so null is returned.
		return null;
	}

	@Override
	public void readContentFromStream(final InputStream contentStream,
			final String contentName) throws IOException {
		
		// The whole stream is buffered in memory; the byte array backs dataToSign, and its length
		// is recorded as the content size.
		byte[] data = IOUtils.toByteArray(contentStream);
		this.dataToSign = new CMSProcessableByteArray(data);
		setContentSize(data.length);
	}

	@Override
	public void readSignatureFromStream(final InputStream signatureStream)
			throws IOException, BadFormatException {
		
		try {
			
			// Parses the full CMS structure; malformed input raises CMSException, which is
			// rethrown below as BadFormatException.
			CMSSignedData signedData = new CMSSignedData(signatureStream);
			
			this.dataToSign = signedData.getSignedContent();
			// A signature without encapsulated content is rejected here; detached signatures have
			// to be read through readSignatureFromStreams.
			if (this.dataToSign == null) {
				throw new BadFormatException("La firma CMS no contiene los datos firmados");
			}
			// The cast relies on the signed content being held as a byte array.
			setContentSize(((byte[])this.dataToSign.getContent()).length);
			try {
				// Certificates and CRLs are gathered into a collection store through the BC
				// provider; a provider or store failure is not a format problem, so it becomes an
				// IllegalStateException rather than a BadFormatException.
				this.certStore = signedData.getCertificatesAndCRLs("Collection", "BC");
			} catch (GeneralSecurityException ex) {
				throw buildIllegalStateException(ex);
			}
			// Signers are loaded last, once the content and the certificate store are in place.
			loadSignatures(signedData.getSignerInfos().getSigners());
		}
		catch (CMSException cmsEx) {
			throw new BadFormatException(cmsEx);
		}
	}
	
	
	@Override
	public void readSignatureFromStreams(final InputStream contentStream,
			final String contentName, final InputStream signatureStream)
			throws IOException, BadFormatException {
		try {
			// Must run first: it sets dataToSign, which the CMSSignedData constructor takes as the
			// detached content.
			readContentFromStream(contentStream, contentName);
			CMSSignedData signedData = new CMSSignedData(this.dataToSign,
					signatureStream);
			try {
				this.certStore = signedData.getCertificatesAndCRLs("Collection", "BC");
			} catch (GeneralSecurityException ex) {
				throw buildIllegalStateException(ex);
			}
			loadSignatures(signedData.getSignerInfos().getSigners());
		}
		catch (CMSException cmsEx) {
			throw new BadFormatException(cmsEx);
		}
		catch (IOException ioEx) {
			throw ioEx;
		}
	}
	
	

	@Override
	public void writeRawSignedContentTo(final OutputStream out) throws IOException {
		try {
			// Writes only the content bytes, with no CMS wrapping.
			CopyUtils.copy(((byte[])this.dataToSign.getContent()), out);
		} 
		catch (IOException ioEx) {
			throw ioEx;
		}
	}

	@Override
	public void writeSignedContentTo(final OutputStream out) throws IOException {
		writeRawSignedContentTo(out);
	}


	@Override
	public void writeTo(final OutputStream out) throws IOException {
		
		try {
			// A new structure is built on each call; writeSignaturesTo differs only by passing
			// false.
			CMSSignedData cmsSignedData = buildSignedData(true);
			CopyUtils.copy(cmsSignedData.getEncoded(), out);
		}
		catch (IOException ioEx) {
			throw ioEx;
		}
	}

	@Override
	public void writeSignaturesTo(final OutputStream out) throws IOException {
		try {
			CMSSignedData cmsSignedData = buildSignedData(false);
			CopyUtils.copy(cmsSignedData.getEncoded(), out);
		} 
		catch (IOException ioEx) {
			throw ioEx;
		}
	}
}
