/*
 * Contract for a timestamping service identified by a service name and a partner name. It lists
 * the responders that can issue tokens and lets a caller ask for activation with a private key
 * chain and its password, optionally sending a named input stream.
 */
package com.syrinex.crypto.signature.timestamp;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;

import java.io.IOException;
import java.io.InputStream;
import java.security.UnrecoverableKeyException;

public interface TimestampService {
	
	public String getServiceName();

	public String getPartnerName();

	public TimestampResponder[] getResponders() throws CommunicationException;

	public void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password)
						throws UnrecoverableKeyException, CommunicationException;
	
	public void askForActivation(PrivateKeyCertificateChain privKeyChain, char[] password, InputStream input, String nombre)
						throws UnrecoverableKeyException, CommunicationException, IOException;
}
