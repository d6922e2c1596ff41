/*
 * Builds the timestamp responders of one partner service from a comma-separated configuration
 * value, and asks each of them to activate the service. Activation signs a request document with
 * the caller's key through the signature service and serializes the signed data into memory. It
 * then posts those same bytes to every configured responder in turn. The partner and service names
 * are fixed at construction; they form the default request text and are also sent as query
 * parameters on every activation call. A responder whose reply is not exactly the OK marker throws
 * a CommunicationException out of the loop, so later responders are not contacted.
 */
package com.syrinex.crypto.signature.timestamp.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.impl.HttpURLConnTimestampResponder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.UnrecoverableKeyException;

import org.apache.commons.io.IOUtils;

/**
 * Servicio de sellos de tiempo de un socio: sus responders son los servidores
 * de la clave <code>tsa.urls</code> de la configuración (separados por comas).
 * 
 */
public class TimestampServerImpl extends GenericBase implements TimestampService {

	/**
	 * Set only by the constructor; it appears both in the default request text and in the query
	 * string of every activation call.
	 */
	private String partnerName;

	private String serviceName;

	public TimestampServerImpl(String partnerName, String serviceName) {
		this.partnerName = partnerName;
		this.serviceName = serviceName;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @see TimestampService#getResponders()
	 */
	public TimestampResponder[] getResponders() throws CommunicationException {
		// The whole value is trimmed and the pattern also removes spaces around each comma, so " a
		// , b " yields the two URLs "a" and "b".
		String[] urls = getStringProp("tsa.urls").trim().split("\\s*,\\s*");
		TimestampResponder[] result = new TimestampResponder[urls.length];
		for (int i = 0; i < urls.length; i++) {
			// One responder per URL, kept in configuration order, each given this service as its
			// back reference.
			result[i] = new HttpURLConnTimestampResponder(urls[i], this);
		}
		return result;
	}

	/**
	 * Pide la activación del servicio para el certificado de la cadena, con una
	 * solicitud firmada.
	 * 
	 * @see TimestampService#askForActivation(PrivateKeyCertificateChain, char[])
	 */
	public void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password)
			throws UnrecoverableKeyException, CommunicationException {
		try {
			// The fixed request text is encoded as UTF-8 and passed to the four-argument overload
			// with a fixed file name, so the default request is signed and sent exactly like a
			// caller's document.
			String request = "askForActivation partnerName=" + partnerName + " serviceName=" + serviceName;
			askForActivation(privKeyChain, password, new ByteArrayInputStream(request.getBytes("UTF-8")),
					"activation.txt");
		} catch (IOException ex) {
			// Only IOException is wrapped here; UnrecoverableKeyException and
			// CommunicationException from the overload pass through unchanged.
			throw new CommunicationException("Error enviando la solicitud de activación", ex);
		}
	}

	/**
	 * Pide la activación del servicio firmando y enviando el documento dado.
	 * 
	 * @see TimestampService#askForActivation(PrivateKeyCertificateChain, char[],
	 *      InputStream, String)
	 */
	public void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password, InputStream input,
			String nombre) throws UnrecoverableKeyException, CommunicationException, IOException {
		String methodName = "askForActivation";
		// The entry log records the chain and the document name, but not the password.
		getLogger().entering(getClass().getName(), methodName, new Object[] { privKeyChain, nombre });
		try {
			SignatureService signService = new SignatureServerImpl();
			SignedData signedData = signService.initSignedData(input, nombre);
			// The password unlocks the chain's private key; the UnrecoverableKeyException this can
			// raise is logged and rethrown below.
			signedData.addSimpleSignature(privKeyChain, password);
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			// The document is signed and serialized once, and every responder gets a copy of these
			// bytes from toByteArray.
			signService.saveSignedData(signedData, signed);
			// Responders are looked up only after signing succeeds, so a signing failure sends
			// nothing.
			TimestampResponder[] responders = getResponders();
			for (int i = 0; i < responders.length; i++) {
				sendActivation(responders[i].getURL(), signed.toByteArray());
			}
		} catch (UnrecoverableKeyException ex) {
			getLogger().throwing(getClass().getName(), methodName, ex);
			throw ex;
		} catch (CommunicationException ex) {
			getLogger().throwing(getClass().getName(), methodName, ex);
			throw ex;
		} finally {
			getLogger().exiting(getClass().getName(), methodName);
		}
	}

	/**
	 * Envía la solicitud firmada a un servidor de sellos de tiempo.
	 */
	private void sendActivation(String tsaURL, byte[] signedRequest) throws CommunicationException {
		String response;
		try {
			// The fixed path is appended to the responder's base URL and both names go as
			// form-encoded parameters; a partner named "A B" becomes partnerName=A+B.
			URL url = new URL(tsaURL + "/askForActivation.do?partnerName="
					+ URLEncoder.encode(partnerName, "ISO-8859-1") + "&serviceName="
					+ URLEncoder.encode(serviceName, "ISO-8859-1"));
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			// HttpURLConnection gives an output stream only after setDoOutput(true), so this must
			// come before the write.
			urlConn.setDoOutput(true);
			urlConn.getOutputStream().write(signedRequest);
			// Reading the input stream completes the exchange and reads the whole body; an HTTP
			// error status makes getInputStream throw an IOException, which is wrapped below.
			response = new String(IOUtils.toByteArray(urlConn.getInputStream()));
		} catch (IOException ex) {
			throw new CommunicationException("Error enviando la solicitud de activación", ex);
		}
		// The body must equal the marker exactly; any other text, including added whitespace,
		// counts as a refusal and is quoted in the message.
		if (!response.equals("<OK/>")) {
			throw new CommunicationException("El servidor de sellos de tiempo no ha activado el servicio: " + response);
		}
	}
}
