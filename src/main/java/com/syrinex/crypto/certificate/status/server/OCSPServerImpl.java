/*
 * Queries an OCSP responder over HTTP for the main certificate of each given chain and returns the
 * signed answer as an OCSPResponseCertificateChain. One shared instance serves all callers. The
 * request carries one SHA-1 certificate ID per chain and is optionally signed with a requestor's
 * key. It is posted to the URL in the ocsp property, and the reply is kept only when the responder
 * status is successful.
 */
package com.syrinex.crypto.certificate.status.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.impl.OCSPResponseCertificateChainImpl;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.RemoteSevereException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;

/**
 * Servicio OCSP que consulta al servidor de la clave <code>ocsp</code> de la
 * configuración.
 * 
 * 
 */
public class OCSPServerImpl extends GenericBase implements OCSPService {

	/**
	 * Única instancia del servicio.
	 */
	private static final OCSPServerImpl INSTANCE = new OCSPServerImpl();

	/**
	 * Obtiene el servicio OCSP.
	 * 
	 * @return Servicio OCSP.
	 */
	public static OCSPService getOCSPService() {
		return INSTANCE;
	}

	/**
	 * @see OCSPService#checkCertificatesStatus(CertificateChain[])
	 */
	public OCSPResponseCertificateChain checkCertificatesStatus(
			CertificateChain[] certChains) throws CommunicationException {
		try {
			// With no requestor the request is unsigned and no key is read, so the checked
			// UnrecoverableKeyException is not expected here and is rethrown unchecked.
			return checkCertificatesStatus(certChains, null, null);
		} catch (UnrecoverableKeyException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * @see OCSPService#checkCertificatesStatus(CertificateChain[],
	 *      PrivateKeyCertificateChain, char[])
	 */
	public OCSPResponseCertificateChain checkCertificatesStatus(
			CertificateChain[] certChains,
			PrivateKeyCertificateChain requestorChain, char[] password)
			throws CommunicationException, UnrecoverableKeyException {
		String methodName = "checkCertificatesStatus";
		getLogger().entering(getClass().getName(), methodName, certChains);
		OCSPResponseCertificateChain result = null;
		try {
			OCSPReqGenerator gen = new OCSPReqGenerator();
			for (int i = 0; i < certChains.length; i++) {
				X509Certificate[] chain = certChains[i].getMainCertificateChain();
				// The issuer is the second certificate, or the certificate itself for a
				// one-element chain; OCSPResponseCertificateChainImpl.getStatus applies the same
				// rule to find each answer.
				gen.addRequest(new CertificateID(CertificateID.HASH_SHA1,
						chain[chain.length > 1 ? 1 : 0], chain[0].getSerialNumber()));
			}
			OCSPReq ocspReq;
			if (requestorChain == null) {
				ocspReq = gen.generate();
			} else {
				// A signed request names the requestor by the subject of its main certificate and
				// is signed with SHA256WithRSA using its private key, which throws
				// UnrecoverableKeyException on a wrong password; the main chain is attached to the
				// request.
				gen.setRequestorName(new GeneralName(PrincipalUtil
						.getSubjectX509Principal(requestorChain.getMainCertificate())));
				ocspReq = gen.generate("SHA256WithRSA", requestorChain.getPrivateKey(password),
						requestorChain.getMainCertificateChain(), "BC");
			}
			OCSPResp ocspResp = send(ocspReq);
			if (ocspResp.getStatus() != OCSPRespGenerator.SUCCESSFUL) {
				throw new RemoteSevereException("El servidor OCSP no ha dado una respuesta válida (código = "
						+ ocspResp.getStatus() + ").");
			}
			// A successful response is expected to hold a basic OCSP response; any other type
			// makes this cast fail and reaches callers as CommunicationException.
			result = new OCSPResponseCertificateChainImpl((BasicOCSPResp) ocspResp.getResponseObject());
			return result;
		} catch (CommunicationException ex) {
			getLogger().throwing(getClass().getName(), methodName, ex);
			throw ex;
		} catch (UnrecoverableKeyException ex) {
			getLogger().throwing(getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			CommunicationException commEx = new CommunicationException("Error consultando al servidor OCSP", ex);
			getLogger().throwing(getClass().getName(), methodName, commEx);
			throw commEx;
		} finally {
			getLogger().exiting(getClass().getName(), methodName, result);
		}
	}

	/**
	 * Envía la petición al servidor OCSP configurado.
	 */
	private OCSPResp send(OCSPReq ocspReq) throws CommunicationException {
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(getStringProp("ocsp")).openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Content-Type", "application/ocsp-request");
			urlConn.setDoOutput(true);
			// Writing the DER request body and then opening the input stream sends the POST, and
			// the reply is parsed straight from that stream.
			urlConn.getOutputStream().write(ocspReq.getEncoded());
			return new OCSPResp(urlConn.getInputStream());
		} catch (IOException ex) {
			throw new CommunicationException("Error accediendo al servidor OCSP", ex);
		}
	}
}
