package com.pelravex.ca.message.cms;

import com.syrinex.crypto.CryptoServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.util.encoders.Base64;

/**
 * Helper methods for CMS related functions.
 */
public class CMSHelper {

	/** CertStore type to use when extracting certs from CMS signed messages. */
	public static final String CERTSTORE_TYPE = "Collection";

	/** CertStore provider to use when extracting certs from CMS signed messages. */
	public static final String CERTSTORE_PROVIDER = "BC";

	/** Cert path validation algorithm. */
	public static final String CERT_PATH_ALGORITHM = "PKIX";

	/**
	 * Crea un objeto CMSSignedData a partir de un InputStream de datos CMS firmados.
	 * @param input InputStream con los datos de entrada.
	 * @return CMSSignedData
	 * @throws CMSException Si ocurre algún error al procesar el mensaje CMS.
	 */
	public static CMSSignedData readFromBinary( final InputStream input )
			throws CMSException {
		CMSSignedData cms = null;
		try {
			// The IllegalArgumentException thrown for malformed input is rewrapped so callers need
			// to handle only CMSException.
			cms = new CMSSignedData(input);
		} catch (final IllegalArgumentException iae){
			throw new CMSException("IllegalArgumentException parsing CMS", iae);
		}
		return cms;
	}

	/**
	 * Read a MIME document and return a SMIMESigned for it.
	 * @param input document to be parsed.
	 * @return SMIMESigned to be returned.
	 * @throws CMSException in case of parse exception.
	 */
	public static SMIMESigned readFromMime(final InputStream input) throws CMSException {
		try {
			// Parsing the stream needs no mail session, hence null.
			final MimeMessage msg = new MimeMessage(null, input);
			final MimeMultipart mm = (MimeMultipart)msg.getContent();
			// The parse failures caught below are all rewrapped as CMSException so callers handle
			// a single type.
			return new SMIMESigned(mm);

		} catch (final MessagingException me){
			throw new CMSException("MessagingException parsing CMS", me);
		} catch (final IllegalArgumentException iae){
			throw new CMSException("IllegalArgumentException parsing CMS", iae);
		} catch (final IOException ioe){
			throw new CMSException("IOException parsing CMS", ioe);
		}
	}

	/**
	 * Code to get the signed (and enveloped) document back out of a SMIME Signed object.
	 * @param cms CMSSignedData to be resolved.
	 * @return stream for the document.
	 * @throws IOException in case of input/output exception.
	 * @throws CMSException against any CMS-related problem.
	 */
	public static InputStream getSignedDocumentStream(final CMSSignedData cms)
			throws IOException, CMSException {

		// An S/MIME object keeps its content as a MIME body part, so its stream is read from there
		// instead of through getSignedContent.
		if(cms instanceof SMIMESigned){
			final SMIMESigned smime = (SMIMESigned)cms;
			try {
				return smime.getContent().getInputStream();
			} catch (final Exception e) {
				throw new CMSException("Error reading SMIME document stream", e);
			}
		}
		// The whole signed content is buffered in memory before a stream is returned.
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		cms.getSignedContent().write(byteOut);
		return new ByteArrayInputStream(byteOut.toByteArray());
	}

	/**
	 * Questa metodo crea un MimeMultipart. Contiene il codice che dopo aver ricavato
	 * l'algoritmo di digest utilizzato per la firma,
	 * genera il Content-Type. Genera inoltre il resto della struttura MimeMultipart necessaria.
	 * @param signedData CMSSignedData con el resultado de aplicar el algoritmo de firma
	 * @param content body part a agregar al resto de bloques del mensaje
	 * @return MimeMultipart
	 * @throws SMIMEException Si ocurre algún error durante el procesamiento del mensaje S/MIME.
	 */
	public static MimeMultipart getSMIME(final CMSSignedData signedData, final BodyPart content)
			throws SMIMEException {
		// This string becomes the MimeMultipart subtype, so the part's Content-Type reads
		// "multipart/signed; protocol=..." followed by the micalg parameter appended next.
		final StringBuffer header =
				new StringBuffer(
						"signed; protocol=\"application/pkcs7-signature\"");
		appendMicAlg(header, signedData);
		final InternetHeaders sigHeader = new InternetHeaders();
		sigHeader.addHeader("Content-Type", "application/pkcs7-signature; name=smime.p7s; smime-type=signed-data");
		sigHeader.addHeader("Content-Disposition", "attachment; filename=\"smime.p7s\"");
		sigHeader.addHeader("Content-Description", "S/MIME Cryptographic Signature");
		try {
			sigHeader.addHeader("Content-Transfer-Encoding", "base64");
			// The DER encoding is Base64-encoded here to match the Content-Transfer-Encoding
			// header set just above, so the part holds text, not raw bytes.
			final MimeBodyPart sig = new MimeBodyPart(sigHeader, Base64.encode(signedData.getEncoded()));
			final MimeMultipart mm = new MimeMultipart(header.toString());
			// The signed content must be the first part and the signature the second, as
			// multipart/signed requires; swapping them breaks verification by receivers.
			mm.addBodyPart(content);
			mm.addBodyPart(sig);
			return mm;
		}catch (final IOException e){
			throw new SMIMEException("exception encoding signature.", e);
		}catch (final MessagingException e){
			throw new SMIMEException(
					"exception putting multi-part together.", e);
		}
	}

	/**
	 * Establece el algoritmo MIC en el MimeMultipart resultado de aplicar el
	 * algoritmo de firma.
	 * @param header Contenedor del MIC.
	 * @param signedData CMSSignedData con el resultado de aplicar el algoritmo de firma
	 */
	private static void appendMicAlg(final StringBuffer header,
			final CMSSignedData signedData) {
		int count = 0;
		final Iterator it = signedData.getSignerInfos().getSigners().iterator();
		// Because this is a set, signers sharing a digest yield one entry, and every unrecognised
		// digest OID collapses into "unknown".
		final Set micAlgs = new HashSet();
		while (it.hasNext())
		{
			final SignerInformation signer = (SignerInformation) it.next();
			if (signer.getDigestAlgOID().equals(OIWObjectIdentifiers.idSHA1.getId())){
				micAlgs.add("sha1");
			} else if (signer.getDigestAlgOID().equals(PKCSObjectIdentifiers.md5.getId())){
				micAlgs.add("md5");
			} else if (signer.getDigestAlgOID().equals(NISTObjectIdentifiers.id_sha224.getId())){
				micAlgs.add("sha224");
			} else if (signer.getDigestAlgOID().equals(NISTObjectIdentifiers.id_sha256.getId())){
				micAlgs.add("sha256");
			} else if (signer.getDigestAlgOID().equals(NISTObjectIdentifiers.id_sha384.getId())){
				micAlgs.add("sha384");
			} else if (signer.getDigestAlgOID().equals(NISTObjectIdentifiers.id_sha512.getId())){
				micAlgs.add("sha512");
			} else{
				micAlgs.add("unknown");
			}
		}
		// For one SHA-256 signer this appends "; micalg=sha256". For SHA-1 and SHA-256 signers it
		// appends "; micalg="sha1,sha256"" in HashSet order. An empty set appends nothing.
		for (final Iterator it1 = micAlgs.iterator(); it1.hasNext();){
			final String alg = (String) it1.next();
			if (count == 0){
				if (micAlgs.size() != 1){
					header.append("; micalg=\"");
				}else{
					header.append("; micalg=");
				}
			} else {
				header.append(",");
			}
			header.append(alg);
			count++;
		}
		// The closing quote is needed only when more than one algorithm was written.
		if (count != 0 && micAlgs.size() != 1){
			header.append("\"");
		}
	}

	/**
	 * Devuelve la colección de todos los certificados incluidos en el CMS. Estos
	 * pueden cubrir la cadena {firmante},{CA},{root} y cualquier otro
	 * certificado necesario para la verificación de la firma.
	 * @param cms
	 *            CMSSignedData con el resultado de aplicar el algoritmo de firma
	 * @return Collección de X509Certificados.
	 * @throws NoSuchAlgorithmException Cuando el algoritmo de validación no existe.
	 * @throws NoSuchProviderException Cuando el proveedor de seguridad indicado no existe.
	 * @throws CertStoreException Cuando el almacén de certificados no puede recuperarse.
	 * @throws CMSException En caso de error al recuperar los certificados
	 */
	public static Collection getCertificates(final CMSSignedData cms) throws NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException{
		return getCertificates(cms, null);
	}

	/**
	 * Devuelve los certificados incluidos en el CMS que corresponden al signer indicado.
	 * @param cms CMSSignedData con el resultado de aplicar el algoritmo de
	 *            firma.
	 * @param signer Signer cuyos certificados se buscan. Si es nulo se devuelven todos.
	 * @return Collección de X509Certificados.
	 * @throws NoSuchAlgorithmException Cuando el algoritmo de validación no existe.
	 * @throws NoSuchProviderException Cuando el proveedor de seguridad indicado no existe.
	 * @throws CertStoreException Cuando el almacén de certificados no puede recuperarse.
	 * @throws CMSException En caso de error al recuperar los certificados
	 */
	public static Collection getCertificates(final CMSSignedData cms, final SignerInformation signer)
			throws NoSuchAlgorithmException,
			NoSuchProviderException, CertStoreException, CMSException {
		final CertStore certs = cms.getCertificatesAndCRLs(CERTSTORE_TYPE, CERTSTORE_PROVIDER);
		// An empty selector matches every certificate, while the signer's SID matches only that
		// signer's own certificate.
		final X509CertSelector selector = (signer == null) ? new X509CertSelector() : signer.getSID();
		return certs.getCertificates(selector);
	}

	/**
	 * Devuelve la cadena de certificación del primer signer.
	 * @param cms CMSSignedData que contiene el posible signer.
	 * @return Lista de X509Certificate ordenados desde el primero (signer) al último (root).
	 * @throws NoSuchAlgorithmException Cuando el algoritmo de validación no existe.
	 * @throws NoSuchProviderException Cuando el proveedor de seguridad indicado no existe.
	 * @throws CertStoreException Cuando el almacén de certificados no puede recuperarse.
	 * @throws CMSException En caso de error al recuperar los certificados
	 */
	public static List getCertificationChain(final CMSSignedData cms)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, CMSException {
		return getCertificationChain(cms, null);
	}

	/**
	 * Devuelve la cadena de certificación del signer.
	 * @param cms CMSSignedData que contiene el posible signer.
	 * @param signer Signer para el que hay que devolver la cadena de certificación. Si es nulo se utilizará el primero.
	 * @return Lista de X509Certificate ordenados desde el primero (signer) al último (root).
	 * @throws NoSuchAlgorithmException Cuando el algoritmo de validación no existe.
	 * @throws NoSuchProviderException Cuando el proveedor de seguridad indicado no existe.
	 * @throws CertStoreException Cuando el almacén de certificados no puede recuperarse.
	 * @throws CMSException En caso de error al recuperar los certificados
	 */
	public static List getCertificationChain(final CMSSignedData cms,
			SignerInformation signer) throws NoSuchAlgorithmException,
			NoSuchProviderException, CertStoreException, CMSException {
		if (signer == null){
			// A null signer means the first signer in iteration order is used. A CMS with no
			// signers makes next() throw NoSuchElementException.
			signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		}
		final CertStore certStore = cms.getCertificatesAndCRLs(CERTSTORE_TYPE, CERTSTORE_PROVIDER);
		try {
			final X509Certificate[] chain = getCertificationChain(signer.getSID(), certStore);
			// The lookup returns null when the signer's certificate is absent from the store; both
			// null and empty results become a CMSException.
			if (chain == null || chain.length == 0){
				throw new CMSException("No certification chain could be calculated");
			}
			return Arrays.asList(chain);
		} catch (final IOException ioEx){
			throw new CMSException("Error construyendo la cadena de certificaci\u00f3n", ioEx);
		}
	}

	/**
	 * Devuelve un array con la cadena de certificación. Proporciona un array de
	 * X509Certificate con el certificado seleccionado seguido de sus emisores
	 * encontrados en el almacén, hasta llegar a un certificado autofirmado.
	 * @param selector X509CertSelector con el certificado para el que se desea construir la cadena de certificación.
	 * @param certStore Almacén de certificados en el que buscar.
	 * @return Array de X509Certificates que contiene la cadena de certificación, o null si el certificado no existe en el almacén.
	 * @throws CertStoreException En caso de error recuperando el certificado buscado.
	 */
	public static X509Certificate[] getCertificationChain(
			X509CertSelector selector, CertStore certStore)
			throws IOException, CertStoreException {
		X509Certificate currentCert = findCertificate(selector, certStore);
		if (currentCert != null){
			final LinkedList certificates = new LinkedList();
			final X509CertSelector certSelector = new X509CertSelector();
			while (currentCert != null){
				certificates.add(currentCert);
				// A self-signed certificate ends the chain. The loop also ends when no issuer
				// certificate is found in the store, which returns a partial chain.
				if (currentCert.getIssuerDN().equals(currentCert.getSubjectDN())){
					break;
				}
				// The selector is reused, and setSubject replaces the previous subject criterion,
				// so each lookup matches only the current issuer.
				certSelector.setSubject(currentCert.getIssuerX500Principal().getEncoded());
				currentCert = findCertificate(certSelector, certStore);
			}
			final X509Certificate[] certificateChain = new X509Certificate[certificates.size()];
			certificates.toArray(certificateChain);
			return certificateChain;
		}
		return null;
	}

	/**
	 * Busca un certificado en un almacén de certificados utilizando el
	 * selector indicado.
	 * @param selector X509CertSelector con el certificado buscado.
	 * @param certStore Almacén de certificados en el que buscar.
	 * @return X509Certificate encontrado o null si no existe en el almacén.
	 * @throws CertStoreException En caso de error recuperando el certificado buscado.
	 */
	private static X509Certificate findCertificate(final X509CertSelector selector,
			final CertStore certStore) throws CertStoreException {
		X509Certificate certificate = null;

		// Only the first match is taken; when several certificates match, the CertStore decides
		// which comes first.
		for(final Iterator certIt = certStore.getCertificates(selector).iterator(); certIt.hasNext();){
			certificate = (X509Certificate) certIt.next();
			break;
		}
		return certificate;
	}

	/**
	 * Verifica todas las firmas contra el almacén de certificados incluido en la propia firma,
	 * y que la cadena de cada firmante llegue a una raíz confiable.
	 * @param cms CMSSignedData con el resultado de aplicar el algoritmo de firma.
	 * @return true si la firma es válida, false en caso contrario.
	 * @throws GeneralSecurityException Cuando el algoritmo de validación no existe.
	 * @throws CMSException En caso de error durante la validación.
	 * @throws IOException
	 *             Cuando no pueden recuperarse los certificados de la firma.
	 */
	public static boolean verify(final CMSSignedData cms) throws GeneralSecurityException,
	CMSException, IOException {
		// Both objects use the "BC" provider, which must be registered, or getInstance throws
		// NoSuchProviderException.
		final CertPathValidator pathValidator = CertPathValidator.getInstance(
				CERT_PATH_ALGORITHM, CERTSTORE_PROVIDER);
		final CertPathBuilder pathBuilder = CertPathBuilder.getInstance(CERT_PATH_ALGORITHM, CERTSTORE_PROVIDER);
		for (final Iterator it = cms.getSignerInfos().getSigners().iterator(); it.hasNext();){
			final SignerInformation currSigner = (SignerInformation) it.next();
			final boolean correctSigner = verifySigner(cms, currSigner,
					pathValidator, pathBuilder);
			// The loop stops at the first failing signer, so later signers are not checked. With
			// no signers the loop never runs and the result is true.
			if (!correctSigner){
				return false;
			}
		}
		return true;
	}

	/**
	 * Devuelve una copia del CMSSignedData con el atributo sin firmar indicado añadido a todos sus signer.
	 * @param cms CMSSignedData al que se desea agregar el atributo.
	 * @param unsigned Atributo sin firmar a agregar.
	 * @return CMSSignedData copia del original con el atributo nuevo incluido.
	 */
	public static CMSSignedData addUnsignedAttribute(final CMSSignedData cms, final Attribute unsigned){
		return addUnsignedAttribute(cms, null, unsigned);
	}

	/**
	 * Devuelve una copia del CMSSignedData con el atributo sin firmar indicado añadido al signer indicado.
	 * @param cms CMSSignedData al que se desea agregar el atributo.
	 * @param targetSigner SignerInformation al que se le añadirá el atributo. Si es nulo se añadirá a todos los signers.
	 * @param unsigned Atributo sin firmar a agregar.
	 * @return CMSSignedData copia del original con el atributo nuevo incluido.
	 */
	public static CMSSignedData addUnsignedAttribute(final CMSSignedData cms,
			final SignerInformation targetSigner, final Attribute unsigned) {
		final SignerInformationStore signers = cms.getSignerInfos();
		final Collection newSigners = new LinkedList();
		for (final Iterator signerIter = signers.getSigners().iterator(); signerIter.hasNext();){
			final SignerInformation currentSigner = (SignerInformation) signerIter.next();
			SignerInformation signerToAdd = currentSigner;
			// A null target gives every signer the attribute. Other signers are copied unchanged
			// and keep their original order.
			if (targetSigner == null || targetSigner.equals(currentSigner)){
				final AttributeTable unsignedAttrs = currentSigner.getUnsignedAttributes();
				final AttributeTable newUnsignedAttrs = addAttribute(unsignedAttrs, unsigned);
				// Unsigned attributes lie outside the signed data, so replacing them leaves each
				// signature value verifiable.
				signerToAdd = SignerInformation.replaceUnsignedAttributes(currentSigner,
						newUnsignedAttrs);
			}
			newSigners.add(signerToAdd);
		}
		final SignerInformationStore newSignerStore = new SignerInformationStore(newSigners);
		// A new CMSSignedData is built around the rebuilt signer store and returned.
		return CMSSignedData.replaceSigners(cms, newSignerStore);
	}

	/**
	 * Agrega al conjunto de atributos indicado un nuevo atributo.
	 * @param oldAttributes Atributos anteriores.
	 * @param newAttribute Atributo nuevo a añadir.
	 * @return Tabla de atributos con los atributos anteriores y el nuevo atributo añadido.
	 */
	public static AttributeTable addAttribute(final AttributeTable oldAttributes,
			final Attribute newAttribute) {
		final List newAttributes = new LinkedList();
		newAttributes.add(newAttribute);
		return addAttributes(oldAttributes, newAttributes);
	}

	/**
	 * Agrega al conjunto de atributos indicado la colección de nuevos atributos.
	 * @param oldAttributes Atributos anteriores.
	 * @param newAttributes Atributos nuevos a añadir.
	 * @return Tabla de atributos con los atributos anteriores y los nuevos atributos añadidos.
	 */
	public static AttributeTable addAttributes(final AttributeTable oldAttributes,
			final List newAttributes) {
		final DEREncodableVector newAttrs = new DEREncodableVector();
		// A signer without unsigned attributes passes null here, so only the new attributes are
		// used.
		if (oldAttributes != null){
			for (final Iterator attributesIter = oldAttributes.toHashtable().values().iterator(); attributesIter.hasNext();){
				newAttrs.add((Attribute) attributesIter.next());
			}
		}
		// New attributes go after the old ones, with no check for an existing attribute of the
		// same type.
		for (final Iterator newAttribIter = newAttributes.iterator(); newAttribIter.hasNext();){
			newAttrs.add((Attribute) newAttribIter.next());
		}
		return new AttributeTable(newAttrs);
	}

	/**
	 * Verifica el firmante indicado contra la propia firma y su cadena contra las raíces confiables.
	 * @param cms CMSSignedData con el resultado de aplicar el algoritmo de firma
	 * @param signer Firmante a comprobar.
	 * @param pathValidator CertPathValidator para la validación de certificados.
	 * @param pathBuilder CertPathBuilder para la validación de certificados.
	 * @return true si la firma es válida, false en caso contrario.
	 * @throws GeneralSecurityException
	 *             Cuando el algoritmo de validación no existe.
	 * @throws CMSException
	 *             En caso de error durante la validación.
	 * @throws IOException
	 *             Cuando no pueden recuperarse los certificados de la firma.
	 */
	private static boolean verifySigner(final CMSSignedData cms, final SignerInformation signer,
			final CertPathValidator pathValidator, final CertPathBuilder pathBuilder)
					throws GeneralSecurityException, CMSException, IOException {
		final CertStore certStore = cms.getCertificatesAndCRLs(CERTSTORE_TYPE, CERTSTORE_PROVIDER);
		final X509Certificate signerCert = findCertificate(signer.getSID(), certStore);
		// A signature mismatch returns false before any chain building is attempted.
		final boolean validSignature = signer.verify(signerCert, CERTSTORE_PROVIDER);
		if (!validSignature){
			return false;
		}
		// la cadena del firmante debe llegar a una de las raíces confiables
		final Set trustAnchors = new HashSet();
		// Trust comes from the roots of the CA store service, not from certificates carried in the
		// CMS; those only supply the path.
		final X509Certificate[] roots = CryptoServiceProvider.getCACertificateStoreService().getRoots();
		for (int i = 0; i < roots.length; i++){
			// A null value gives the anchor no name constraints.
			trustAnchors.add(new TrustAnchor(roots[i], null));
		}
		// The target constraint is the signer's SID, so the path must start at the signer's
		// certificate and reach a trust anchor through certificates in the CMS store.
		final PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, signer.getSID());
		params.addCertStore(certStore);
		// Revocation status is not checked, so the build needs no CRL data for the certificates in
		// the chain.
		params.setRevocationEnabled(false);
		try {
			// Only a build failure maps to false; other security exceptions propagate to the
			// caller.
			pathBuilder.build(params);
		} catch (CertPathBuilderException ex) {
			return false;
		}
		return true;
	}
}
