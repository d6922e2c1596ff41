package com.syrinex.crypto.certificate.status;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;

import java.security.UnrecoverableKeyException;

/**
 * Servicio de consulta del estado de certificados por OCSP.
 * 
 * 
 */
public interface OCSPService {

	/**
	 * Nombre por el cual se identifica este servicio.
	 */
	public static final String NAME = "OCSPService";

	/**
	 * Consulta el estado del certificado principal de cada cadena.
	 * 
	 * @param certChains
	 *            Cadenas consultadas.
	 * @return Respuesta del servidor OCSP.
	 * @throws CommunicationException
	 *             Si falla la comunicación o el servidor no responde con
	 *             éxito.
	 */
	public OCSPResponseCertificateChain checkCertificatesStatus(
			CertificateChain[] certChains) throws CommunicationException;

	/**
	 * Consulta el estado del certificado principal de cada cadena con una
	 * petición firmada.
	 * 
	 * @param certChains
	 *            Cadenas consultadas.
	 * @param requestorChain
	 *            Cadena del solicitante, que firma la petición.
	 * @param password
	 *            Contraseña de la clave del solicitante.
	 * @return Respuesta del servidor OCSP.
	 * @throws CommunicationException
	 *             Si falla la comunicación o el servidor no responde con
	 *             éxito.
	 * @throws UnrecoverableKeyException
	 *             Si la contraseña no recupera la clave.
	 */
	public OCSPResponseCertificateChain checkCertificatesStatus(
			CertificateChain[] certChains,
			PrivateKeyCertificateChain requestorChain, char[] password)
			throws CommunicationException, UnrecoverableKeyException;
}
