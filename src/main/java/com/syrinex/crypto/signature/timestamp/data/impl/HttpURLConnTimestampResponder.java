/*
 * Carries the timestamp protocol over HttpURLConnection calls that share one session cookie.
 * connect fetches content from the session endpoint, signs it with the caller's key, and posts the
 * signed data along with the partner and service names. It marks the responder connected only
 * after an exact OK reply. Each token request then posts the encoded request with the same cookie,
 * and disconnect ends the session, so connect must run before getTimeStampResponse.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;

import org.apache.commons.io.CopyUtils;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Responder de sellado de tiempo que se comunica con el servidor por HTTP,
 * manteniendo la sesión mediante la cookie devuelta al conectar.
 * Las peticiones incluyen el partnerName y el serviceName del TimestampService.
 */
public class HttpURLConnTimestampResponder extends BasicTimestampResponder {

	/**
	 * Set from the Set-Cookie header of the session fetch in connect and sent back as the Cookie
	 * header on every later call; it is null until then.
	 */
	String sessionCookie = null;
	
	public HttpURLConnTimestampResponder(String url, TimestampService tsService) {
		super(url, tsService);
	}
	
	public void connect(PrivateKeyCertificateChain privKeyChain, char[] password)
			throws CommunicationException, UnrecoverableKeyException, AuthorizationException {
		
		// The server's content is loaded as SignedData and signed with the caller's chain, so the
		// content posted below carries the caller's signature.
		SignatureService signService = new SignatureServerImpl();
		SignedData signedData = null;
		URL url = null;
		String response;
		try {
			 //RECUPERACION DE SESSION-ID
			 url = new URL(getURL()+"/sessionId.jsp");
			 HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			 urlConn.setRequestMethod("GET");
			 // The whole response body becomes the content to be signed, and the password is
			 // passed on as a String.
			 signedData = signService.initSignedData(urlConn.getInputStream(), null);
			 signedData.addSignature(privKeyChain, new String(password));
			 
			 // If the server sends no Set-Cookie header, the cookie stays null.
			 sessionCookie = urlConn.getHeaderField("Set-Cookie");
		} catch (UnrecoverableKeyException ukEx) {
			throw ukEx;
		} catch (IOException ioEx) {
			throw new CommunicationException("Error recuperando el Id de sesión del servidor.",
									ioEx);
		}

		try {
			// Both names are URL-encoded with ISO-8859-1 before they go into the query string; for
			// example, a space becomes +.
			String encPartnerName = URLEncoder.encode(tsService.getPartnerName(), "ISO-8859-1");
			String encServiceName = URLEncoder.encode(tsService.getServiceName(), "ISO-8859-1");
			 //LECTURA DE RECURSO SLC RELATIVO A LA SOLICITUD DE SELLADO
			 url = new URL(getURL()+"/slcRead.do?partnerName="+encPartnerName+"&serviceName="+encServiceName);		
			 HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			 urlConn.setRequestMethod("POST");
			 urlConn.setRequestProperty("Cookie", sessionCookie);
			 urlConn.setDoInput(true);
		 	 urlConn.setDoOutput(true);
			 // Any failure in this block, including encoding or I/O errors, becomes
			 // CommunicationException.
			 signService.saveSignedData(signedData, urlConn.getOutputStream());
			 
			 urlConn.connect();
			 ByteArrayOutputStream bOut = new ByteArrayOutputStream(100);
			 CopyUtils.copy(urlConn.getInputStream(), bOut);
			 // The body is decoded with the platform default charset and then compared below as an
			 // exact string.
			 response = bOut.toString();
		} catch (Exception ex) {
			throw new CommunicationException("Error al establecer la conexión ",
						ex);
		}

		// Only the exact text <OK/> counts as success. The two refusal markers give
		// AuthorizationException, and any other body, even one with extra whitespace, gives
		// CommunicationException, leaving connected false.
		if (!response.equals("<OK/>")) {
			if (response.equals("<NOT_AUTHENTICATED/>") || response.equals("<NOT_AUTHORIZATED/>")) {
				throw new AuthorizationException("El usuario no está autorizado a utilizar el servicio de sellado de tiempo");
			}else {
				throw new CommunicationException("Se ha producido un error en el servidor al establecer la conexión");
			}
		}
		
		connected = true;
	}

	public void disconnect() {
		URL url = null;
		// Cleared first, so the responder reports itself disconnected even when the request below
		// fails.
		connected = false;
		try {
			url = new URL(getURL()+"/finishTSUSession.do");
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("Cookie", sessionCookie);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(100);
			// Reading the body is what makes HttpURLConnection send the request; the content
			// itself is discarded.
			CopyUtils.copy(urlConn.getInputStream(), bOut);
		}catch (Exception ex) { //NO propago la excepcion
			getLogger().log(Level.WARNING, "Error desconectando del servicio de Timestamping", ex);
		}

	}
	
	/**
	 * Send failures are reported as CommunicationException. Failures reading or parsing the reply,
	 * including an HTTP error status raised by getInputStream, become BadFormatException. The
	 * parsed response is then validated by the caller in BasicTimestampResponder.
	 */
	protected TimeStampResponse getTimeStampResponse(TimeStampRequest tsRequest) throws CommunicationException, BadFormatException {
		TimeStampResponse tsResp;
		URL url = null;
		HttpURLConnection urlConn = null;
		try {
			String encPartnerName = URLEncoder.encode(tsService.getPartnerName(), "ISO-8859-1");
			String encServiceName = URLEncoder.encode(tsService.getServiceName(), "ISO-8859-1");
			url = new URL(getURL()+"/readTSReq.do?partnerName="+encPartnerName+"&serviceName="+encServiceName);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Cookie", sessionCookie);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			// The request's encoded bytes are the entire request body.
			urlConn.getOutputStream().write(tsRequest.getEncoded());
			urlConn.connect();
		} catch (Exception ex) {
			throw new CommunicationException(ex);
		}
		
		try {
			tsResp =  new TimeStampResponse(urlConn.getInputStream());
		} catch (Exception ex) {
			throw new BadFormatException(ex);
		} 
		return tsResp;
	} 
}
