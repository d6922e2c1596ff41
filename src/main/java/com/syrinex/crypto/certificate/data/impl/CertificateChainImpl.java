package com.syrinex.crypto.certificate.data.impl;

import com.pelravex.common.GenericBase;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.XmlUtils;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.utils.XSLUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * Esta clase implementa la encapsulación de certificados que se relacionan
 * jerárquicamente. Esta basado sobre los elementos de BouncyCastle.
 * 
 * 
 */
public class CertificateChainImpl extends GenericBase implements
		CertificateChain {

	/**
	 * Cadena de certificados.
	 */
	protected X509Certificate[] certificateChain;

	/**
	 * Plantilla XSL necesaria para exportar el certificado. Se carga una sola
	 * vez y cada exportación la lee desde su propio flujo.
	 */
	private static byte[] cachedXsl;

	/**
	 * Crea la instancia de la cadena de certificados.
	 * 
	 * @param certificateChain
	 *            Cadena de certificados.
	 */
	public CertificateChainImpl(X509Certificate[] certificateChain) {
		super();
		// The array is stored as given, not copied. Index 0 is the main certificate and later
		// entries are its issuers in order, as getIssuerCertificateChain assumes.
		this.certificateChain = certificateChain;
	}

	/**
	 * Obtiene la plantilla XSL utilizada para exportar el certificado a HTML.
	 * 
	 * @return InputStream
	 * @throws IOException
	 *             Si se produce un error al cargar la plantilla XSL.
	 */
	private InputStream getXslInputStream() throws IOException {
		// The template is read once and kept as bytes, so each export gets a fresh stream over the
		// same data.
		if (cachedXsl == null) {
			InputStream xslSignedDataInput = null;
			try {
				// A path configured under xsl.x509 takes precedence. The bundled resource is used
				// only when the property is missing, and an unreadable configured file fails with
				// IOException rather than falling back.
				String file = ResourceUtils.getAbsolutePathProperty("xsl.x509");
				xslSignedDataInput = new FileInputStream(file);
			} catch (MissingResourceException ex) {
				xslSignedDataInput = CertificateChain.class
						.getResourceAsStream("xsl/x509.slc");
			}
			// If loading fails, the exception propagates and the cache stays empty, so the next
			// call tries again.
			cachedXsl = IOUtils.toByteArray(XSLUtils.getXSL(xslSignedDataInput));
		}
		return new ByteArrayInputStream(cachedXsl);
	}

	/**
	 * Exporta la cadena de certificados a HTML.
	 * 
	 * @param outputStream
	 *            Flujo de salida donde se escribirá la cadena de certificados
	 *            en HTML.
	 * @exception IOException
	 *                Error de entrada/salida.
	 * @exception BadFormatException
	 *                Si sucede cualquier error al transformar.
	 */
	public void exportToHTML(OutputStream outputStream) throws IOException,
			BadFormatException {
		try {
			StringBuffer xmlData = new StringBuffer();
			CertificateUtil.exportCertificateChainToXML(
					getMainCertificateChain(), xmlData);

			// Encoded as UTF-8. Unlike exportToXML, no XML declaration is prepended.
			InputStream inputStream = new ByteArrayInputStream(xmlData
					.toString().getBytes("UTF-8"));

			InputStream xslInput = getXslInputStream();
			Hashtable params = new Hashtable();
			String xslBasePath = getStringProp("xsl.param.base_path");
			// The stylesheet receives base_path as the absolute form of the xsl.param.base_path
			// property.
			params.put("base_path", ResourceUtils.getAbsolutePath(xslBasePath));
			XmlUtils.transform(inputStream, xslInput, outputStream, null,
					params);
			// The caller's stream is closed only after a successful transform. On a transform
			// failure it is left open.
			outputStream.close();
		} catch (TransformerException ex) {
			// Only transform errors become BadFormatException. I/O errors propagate as they are.
			BadFormatException badFormatEx = new BadFormatException(ex);
			getLogger().throwing(getClass().getName(), "exportToHTML", ex);
			throw badFormatEx;
		}
	}

	/**
	 * @see CertificateChain#exportToXML(OutputStream)
	 */
	public void exportToXML(OutputStream outputStream) throws IOException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		CertificateUtil.exportCertificateChainToXML(getMainCertificateChain(),
				xmlData);
		outputStream.write(xmlData.toString().getBytes("UTF-8"));
		// The caller's stream is closed after writing.
		outputStream.close();
	}

	/**
	 * @see CertificateChain#getMainCertificate()
	 */
	public X509Certificate getMainCertificate() {
		// An empty chain throws ArrayIndexOutOfBoundsException.
		return certificateChain[0];
	}

	/**
	 * @see CertificateChain#getMainCertificateChain()
	 */
	public X509Certificate[] getMainCertificateChain() {
		return certificateChain;
	}

	/**
	 * Obtiene la cadena de certificados con la que se firmó este.
	 * 
	 * @return Cadena.
	 */
	public CertificateChain getIssuerCertificateChain() {
		// A chain of one returns this same instance rather than an empty chain.
		if (certificateChain.length == 1)
			return this;

		// Drops the first certificate, so [leaf, intermediate, root] yields [intermediate, root].
		X509Certificate[] issuerCertChain = new X509Certificate[certificateChain.length - 1];
		for (int i = 1; i < certificateChain.length; i++) {
			issuerCertChain[i - 1] = certificateChain[i];
		}
		return new CertificateChainImpl(issuerCertChain);
	}

	/**
	 * @see CertificateChain#checkMainCertificateStatus()
	 */
	public CertificateStatus checkMainCertificateStatus()
			throws BadFormatException, ChainValidityException,
			CommunicationException {
		OCSPService ocspService = OCSPServerImpl.getOCSPService();
		CertificateChain[] certsToCheck = new CertificateChain[1];
		certsToCheck[0] = this;
		// Only this chain is sent, and its status is read back keyed by this same object.
		OCSPResponseCertificateChain ocspRespCertChain = ocspService
				.checkCertificatesStatus(certsToCheck);
		com.syrinex.crypto.certificate.status.data.CertificateStatus certStatus = ocspRespCertChain
				.getStatus(this);
		// Statuses map onto BouncyCastle types. Anything neither good nor revoked, null included,
		// becomes UnknownStatus.
		if (certStatus instanceof GoodStatus)
			return new com.syrinex.crypto.certificate.status.GoodStatus();
		if (certStatus instanceof RevokedStatus) {
			RevokedStatus revStatus = (RevokedStatus) certStatus;
			return new org.bouncycastle.ocsp.RevokedStatus(revStatus
					.getRevocationTime(), revStatus.getRevocationReason());
		}
		return new UnknownStatus();
	}

	/**
	 * @see CertificateChain#getEncoded()
	 */
	public byte[] getEncoded() {
		byte[] result = null;
		try {
			CMSSignedDataGenerator cmsGen = new CMSSignedDataGenerator();
			Collection certStoreCollection = new LinkedList();
			for (int i = 0; i < certificateChain.length; i++) {
				certStoreCollection.add(certificateChain[i]);
			}
			CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(
					certStoreCollection);
			// Needs the provider registered as "BC". If it is missing, getInstance fails and the
			// error surfaces as IllegalStateException.
			CertStore certStore = CertStore.getInstance("Collection",
					storeParams, "BC");
			cmsGen.addCertificatesAndCRLs(certStore);
			// The payload is empty and no signer is added, so the encoding only carries the
			// certificates.
			CMSSignedData cms = cmsGen.generate(new CMSProcessableByteArray(
					new byte[0]), "BC");
			result = cms.getEncoded();
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
		return result;
	}
}
