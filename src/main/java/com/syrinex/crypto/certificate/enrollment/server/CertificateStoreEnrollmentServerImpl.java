/*
 * Drives key entries of the inherited keyStore through enrollment. A self-signed chain is created
 * from parameters or from a plain or encrypted request file. Its PKCS#10 request is posted with
 * account data to the CA at ca.url. The CA is then polled by public key for a PKCS#7 response, and
 * the issued chain is wrapped with the stored key as a temporary chain. Accepting it writes the
 * issued chain into the key entry. Every change to keyStore is followed by save(). The self-signed
 * entry must already be stored before requesting or accepting, because its private key is read
 * back from keyStore by alias.
 */
package com.syrinex.crypto.certificate.enrollment.server;

import com.pelravex.ca.generation.key.KeysGenerator;
import com.pelravex.ca.generation.key.KeysGeneratorImpl;
import com.pelravex.ca.message.cms.CMSHelper;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.impl.SelfSignedCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.data.impl.TemporalPrivateKeyCertificateChainImpl;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.RemoteSevereException;
import com.syrinex.crypto.utils.CipherUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Servicio de inscripción sobre un repositorio de claves: genera cadenas
 * autofirmadas, sus solicitudes PKCS#10 y acepta las cadenas que emite la CA
 * de la clave <code>ca.url</code> de la configuración.
 * 
 * Un archivo de solicitud es un archivo de propiedades con las claves
 * <code>keySize</code>, <code>subject</code> (nombre X.500, p. ej.
 * <code>CN=Ana, O=Acme, C=ES</code>) y, para enviarla a la CA,
 * <code>serverPassword</code>, <code>question1</code>..<code>question3</code>
 * y <code>answer1</code>..<code>answer3</code>.
 * 
 */
public class CertificateStoreEnrollmentServerImpl extends CertificateStoreEnrollmentServer {

	/**
	 * Validez de un certificado autofirmado: un año.
	 */
	private static final long SELF_SIGNED_VALIDITY = 365L * 24 * 60 * 60 * 1000;

	/**
	 * One shared generator supplies the random serial numbers of every self-signed certificate.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Generador de las claves de las cadenas autofirmadas.
	 */
	private KeysGenerator keysGenerator = new KeysGeneratorImpl();

	/**
	 * keyStore and save() used below come from the superclass, which receives the store password
	 * and file here.
	 */
	public CertificateStoreEnrollmentServerImpl(String password, String storeFileName) {
		super(password, storeFileName);
	}

	protected SelfSignedCertificateChain doCreateSelfSignedCertificateChain(int keySize, List subjectOrder,
			Map subjectValues, List extensionOrder, Map extensionValues, char[] password) throws Exception {
		KeyPair keyPair = keysGenerator.createKeyPair(keySize);
		// The name takes its RDN order from subjectOrder and each value from subjectValues by OID.
		// With order [CN, O, C] and the example values, the subject reads CN=Example Signer,
		// O=Example Org, C=ES, in that order.
		X509Name subject = new X509Name(new Vector(subjectOrder), new Hashtable(subjectValues));
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		// BigInteger(64, RANDOM) is uniform over 0 to 2^64-1, so the serial is never negative.
		certGen.setSerialNumber(new BigInteger(64, RANDOM));
		// Issuer equal to subject is what makes the certificate self-signed, and it is the test
		// doGetSelfSignedCertificateChains applies later.
		certGen.setIssuerDN(subject);
		certGen.setSubjectDN(subject);
		Date now = new Date();
		certGen.setNotBefore(now);
		// SELF_SIGNED_VALIDITY is 365 × 86,400,000 = 31,536,000,000 ms, computed in long
		// arithmetic.
		certGen.setNotAfter(new Date(now.getTime() + SELF_SIGNED_VALIDITY));
		certGen.setPublicKey(keyPair.getPublic());
		certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// Extensions are optional. When extensionOrder is given, each OID in it needs an
		// X509Extension in extensionValues under an equal DERObjectIdentifier, and they are added
		// in that order.
		if (extensionOrder != null) {
			for (Iterator it = extensionOrder.iterator(); it.hasNext();) {
				DERObjectIdentifier oid = (DERObjectIdentifier) it.next();
				X509Extension ext = (X509Extension) extensionValues.get(oid);
				certGen.addExtension(oid, ext.isCritical(), ext.getValue().getOctets());
			}
		}
		// The certificate is signed with its own new private key through the BC provider.
		X509Certificate cert = certGen.generate(keyPair.getPrivate(), "BC");
		String alias = buildAlias(cert);
		// The entry holds a one-certificate chain under the key password. Saving before returning
		// keeps the entry on disk even if a later CA step fails.
		keyStore.setKeyEntry(alias, keyPair.getPrivate(), password, new X509Certificate[] { cert });
		save();
		return new SelfSignedCertificateChainImpl(keyStore, alias);
	}

	protected SelfSignedCertificateChain doCreateSelfSignedCertificateChain(String fileName, String password,
			boolean contactCA) throws Exception {
		InputStream input = new FileInputStream(fileName);
		try {
			// Only the request file's own name, without its directory, is later sent to the CA as
			// filename.
			return createFromRequest(input, new File(fileName).getName(), password, contactCA);
		} finally {
			input.close();
		}
	}

	protected SelfSignedCertificateChain doCreateSelfSignedCertificateChain(String encryptedFileName,
			String decryptionPassword, String password, boolean contactCA) throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		InputStream input = new FileInputStream(encryptedFileName);
		try {
			// The request is decrypted into memory. A false result is reported as a format error,
			// and the file stream is closed either way.
			if (!CipherUtils.decrypt(decryptionPassword, input, request)) {
				throw new BadFormatException("No se puede descifrar la solicitud " + encryptedFileName);
			}
		} finally {
			input.close();
		}
		return createFromRequest(new ByteArrayInputStream(request.toByteArray()),
				new File(encryptedFileName).getName(), password, contactCA);
	}

	/**
	 * Crea la cadena autofirmada que pide un archivo de solicitud y, si se
	 * indica, envía la solicitud a la CA.
	 */
	private SelfSignedCertificateChain createFromRequest(InputStream input, String fileName, String password,
			boolean contactCA) throws Exception {
		Properties request = new Properties();
		request.load(input);
		X509Name subject = new X509Name(getRequestValue(request, "subject"));
		int keySize;
		try {
			// A non-numeric keySize, e.g. "2k", becomes BadFormatException instead of
			// NumberFormatException.
			keySize = Integer.parseInt(getRequestValue(request, "keySize"));
		} catch (NumberFormatException ex) {
			throw new BadFormatException("keySize no es un número", ex);
		}
		Vector oids = subject.getOIDs();
		Vector values = subject.getValues();
		Hashtable subjectValues = new Hashtable();
		// Rebuilds the order list and value map that the parameter-based overload expects. A
		// repeated attribute keeps only its last value in the map.
		for (int i = 0; i < oids.size(); i++) {
			subjectValues.put(oids.get(i), values.get(i));
		}
		SelfSignedCertificateChain result = doCreateSelfSignedCertificateChain(keySize, oids, subjectValues,
				null, null, password.toCharArray());
		// The CA is contacted only after the entry is stored and saved, so a failed send leaves
		// the self-signed entry in the store. serverPassword and the questions are required only
		// in this case.
		if (contactCA) {
			doSendCertificationRequestToCA(result, password, fileName, getRequestValue(request, "serverPassword"),
					getRequestValue(request, "question1"), getRequestValue(request, "answer1"),
					getRequestValue(request, "question2"), getRequestValue(request, "answer2"),
					getRequestValue(request, "question3"), getRequestValue(request, "answer3"));
		}
		return result;
	}

	/**
	 * Obtiene un valor obligatorio del archivo de solicitud.
	 */
	private String getRequestValue(Properties request, String key) throws BadFormatException {
		String value = request.getProperty(key);
		// Missing or blank values are rejected, and values are trimmed, e.g. " 2048 " becomes
		// "2048".
		if (value == null || value.trim().length() == 0) {
			throw new BadFormatException("Falta el valor " + key + " en la solicitud");
		}
		return value.trim();
	}

	protected void doSendCertificationRequestToCA(SelfSignedCertificateChain selfSignedCertificateChain,
			String password, String filename, String serverPassword, String preg1, String resp1,
			String preg2, String resp2, String preg3, String resp3) throws Exception {
		ByteArrayOutputStream pkcs10 = new ByteArrayOutputStream();
		// doSaveCertificationRequest closes the stream it writes to; closing a
		// ByteArrayOutputStream leaves its bytes readable.
		doSaveCertificationRequest(selfSignedCertificateChain, password.toCharArray(), pkcs10);
		// The form alternates field name and value; postToCA reads it in pairs, so it must have
		// even length.
		String[] form = { "pkcs10", new String(Base64.encode(pkcs10.toByteArray())), "filename", filename,
				"serverPassword", serverPassword, "preg1", preg1, "resp1", resp1, "preg2", preg2, "resp2", resp2,
				"preg3", preg3, "resp3", resp3 };
		String response = new String(postToCA("sendCertificationRequest.do", form));
		// Only the exact body <OK/> means acceptance. Any other text, including <OK/> followed by
		// a newline, fails.
		if (!response.equals("<OK/>")) {
			throw new RemoteSevereException("La CA ha rechazado la solicitud: " + response);
		}
	}

	protected TemporalPrivateKeyCertificateChain doLookForCertificationResponseInCA(
			SelfSignedCertificateChain selfSignedCertChain) throws Exception {
		// The CA finds the response by the base64 of the encoded public key, so this works without
		// the certificate itself.
		String[] form = { "publicKey",
				new String(Base64.encode(selfSignedCertChain.getMainCertificate().getPublicKey().getEncoded())) };
		byte[] response = postToCA("lookForCertificationResponse.do", form);
		// <NOT_FOUND/> means nothing has been issued yet; the null tells the caller to poll again
		// later.
		if (new String(response).equals("<NOT_FOUND/>")) {
			return null;
		}
		// An empty body or one starting with '<' is taken as an error message. Anything else is
		// parsed as the binary PKCS#7 response.
		if (response.length == 0 || response[0] == '<') {
			throw new RemoteSevereException("La CA ha respondido con un error: " + new String(response));
		}
		return doReadCertificationResponse(selfSignedCertChain, new ByteArrayInputStream(response));
	}

	/**
	 * Envía un formulario a una acción de la CA y devuelve su respuesta.
	 */
	private byte[] postToCA(String action, String[] form) throws IOException {
		StringBuffer body = new StringBuffer();
		for (int i = 0; i < form.length; i += 2) {
			// Each value is URL-encoded as UTF-8, and pairs are joined with &. For example, {"a",
			// "x y", "b", "1"} gives a=x+y&b=1.
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		// ca.url is read on each call, so a system property of that name takes effect without
		// rebuilding the service.
		HttpURLConnection urlConn = (HttpURLConnection) new URL(getStringProp("ca.url") + "/" + action)
				.openConnection();
		urlConn.setRequestMethod("POST");
		urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		urlConn.setDoOutput(true);
		urlConn.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// HttpURLConnection throws IOException here when the CA answers with an error status, so
		// such replies never reach the string checks of the callers.
		return IOUtils.toByteArray(urlConn.getInputStream());
	}

	protected void doSaveCertificationRequest(SelfSignedCertificateChain selfSignedCertificateChain,
			char[] password, OutputStream pkcs10Request) throws Exception {
		X509Certificate cert = selfSignedCertificateChain.getMainCertificate();
		// The subject and public key come from the self-signed certificate, and the request is
		// signed with its stored private key. A wrong password fails here with
		// UnrecoverableKeyException.
		PKCS10CertificationRequest request = new PKCS10CertificationRequest("SHA256WithRSAEncryption",
				PrincipalUtil.getSubjectX509Principal(cert), cert.getPublicKey(), null,
				selfSignedCertificateChain.getPrivateKey(password), "BC");
		pkcs10Request.write(request.getEncoded());
		// Closes the caller's stream as well.
		pkcs10Request.close();
	}

	protected TemporalPrivateKeyCertificateChain doReadCertificationResponse(
			SelfSignedCertificateChain selfSignedCertChain, InputStream pkcs7Response) throws Exception {
		CertStore certStore;
		try {
			// Both CMSException and unchecked failures while parsing the response are reported as
			// the same format error.
			certStore = new CMSSignedData(pkcs7Response).getCertificatesAndCRLs("Collection", "BC");
		} catch (CMSException ex) {
			throw new BadFormatException("La respuesta de la CA no es un PKCS#7", ex);
		} catch (RuntimeException ex) {
			throw new BadFormatException("La respuesta de la CA no es un PKCS#7", ex);
		}
		X509CertSelector selector = new X509CertSelector();
		// The selector picks, among all certificates in the response, the one holding this key's
		// public key; CMSHelper builds the chain from it.
		selector.setSubjectPublicKey(selfSignedCertChain.getMainCertificate().getPublicKey());
		X509Certificate[] chain = CMSHelper.getCertificationChain(selector, certStore);
		if (chain == null) {
			throw new BadFormatException("La respuesta de la CA no contiene un certificado para la clave");
		}
		// Nothing is stored yet. The temporary chain keeps the self-signed chain only to reach the
		// private key.
		return new TemporalPrivateKeyCertificateChainImpl(selfSignedCertChain, chain);
	}

	protected PrivateKeyCertificateChain doAcceptTemporalPrivateKeyCertificateChain(
			TemporalPrivateKeyCertificateChain tempPrivKeyCertificateChain, String password) throws Exception {
		// The key is read through the temporary chain, that is, from the self-signed entry. The
		// same password then protects the rewritten entry.
		PrivateKey key = tempPrivKeyCertificateChain.getPrivateKey(password.toCharArray());
		X509Certificate cert = tempPrivKeyCertificateChain.getMainCertificate();
		String alias = null;
		// The loop stops at the first key entry with the same public key, so the issued chain
		// replaces that entry's chain instead of adding a second entry. A new alias is built only
		// when no entry matches.
		for (Enumeration aliases = keyStore.aliases(); alias == null && aliases.hasMoreElements();) {
			String current = (String) aliases.nextElement();
			if (keyStore.isKeyEntry(current)
					&& keyStore.getCertificate(current).getPublicKey().equals(cert.getPublicKey())) {
				alias = current;
			}
		}
		if (alias == null) {
			alias = buildAlias(cert);
		}
		keyStore.setKeyEntry(alias, key, password.toCharArray(), tempPrivKeyCertificateChain.getMainCertificateChain());
		save();
		return new PrivateKeyCertificateChainImpl(keyStore, alias);
	}

	protected SelfSignedCertificateChain[] doGetSelfSignedCertificateChains() throws Exception {
		List result = new LinkedList();
		for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = (String) aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				java.security.cert.Certificate[] chain = keyStore.getCertificateChain(alias);
				X509Certificate cert = (X509Certificate) chain[0];
				// A key entry counts as self-signed only when it holds one certificate whose
				// subject equals its issuer. After acceptance, an entry holds the issued chain and
				// no longer matches. The signature itself is not checked.
				if (chain.length == 1 && cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					result.add(new SelfSignedCertificateChainImpl(keyStore, alias));
				}
			}
		}
		return (SelfSignedCertificateChain[]) result.toArray(new SelfSignedCertificateChain[result.size()]);
	}
}
