package com.syrinex.crypto.certificate.data;

import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

/**
 * Cadena de certificados cuyo certificado principal tiene una clave privada
 * asociada, protegida con contraseña.
 * 
 * 
 */
public interface PrivateKeyCertificateChain extends CertificateChain {

	/**
	 * Obtiene la clave privada del certificado principal.
	 * 
	 * @param password
	 *            Contraseña de la clave.
	 * @return Clave privada.
	 * @throws UnrecoverableKeyException
	 *             Si la contraseña no recupera la clave.
	 */
	public PrivateKey getPrivateKey(char[] password)
			throws UnrecoverableKeyException;
}
