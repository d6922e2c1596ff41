package com.syrinex.crypto.certificate.ca;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;

import java.security.cert.X509Certificate;

/**
 * Repositorio de los certificados raíz en los que confía el sistema.
 * 
 * 
 */
public interface CACertificateStoreService {

	/**
	 * Nombre por el cual se identifica este servicio.
	 */
	public static final String NAME = "CACertificateStoreService";

	/**
	 * Retorna los certificados raíces del sistema.
	 * 
	 * @return Arreglo de raíces.
	 */
	public X509Certificate[] getRoots();

	/**
	 * Verifica la validez de una cadena de certificados contra las raíces.
	 * 
	 * @param certChain
	 *            Cadena de certificados.
	 * @throws ChainValidityException
	 *             Cuando la cadena no es válida.
	 */
	public void checkChainValidity(CertificateChain certChain)
			throws ChainValidityException;
}
