/*
 * Contract for one timestamp authority endpoint addressed by a URL. A caller connects with a
 * private key chain and password, requests tokens over data while connected, and then disconnects.
 * The server time can also be queried.
 */
package com.syrinex.crypto.signature.timestamp.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.security.UnrecoverableKeyException;
import java.util.Date;

public interface TimestampResponder {

	public String getURL();
	/**
	 * Establece una conexión segura contra el responder
	 */
	public void connect(PrivateKeyCertificateChain privKeyChain, char[] password)
			throws CommunicationException, UnrecoverableKeyException, AuthorizationException;

	public void disconnect();
	
	public boolean isConnected();
	
	public TimestampTokenCertificateChain requestTSToken(byte[] data) throws CommunicationException, BadFormatException;

	public Date getServerTime() throws CommunicationException; 
}
