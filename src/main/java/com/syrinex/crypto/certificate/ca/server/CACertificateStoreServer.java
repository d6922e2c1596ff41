package com.syrinex.crypto.certificate.ca.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

/**
 * Esta clase obtiene la base del servicio de un repositorio de certificados.
 * 
 * 
 */
public abstract class CACertificateStoreServer extends GenericBase implements
		CACertificateStoreService {

	/**
	 * Retorna los certificados raíces del sistema.
	 * 
	 * @return Arreglo de Raices.
	 */
	public X509Certificate[] getRoots() {
		String methodName = "getRoots";
		getLogger().entering(getClass().getName(), methodName);
		X509Certificate[] result = null;
		// Any failure, checked or unchecked, is wrapped as IllegalStateException, so callers of
		// getRoots never receive KeyStoreException.
		try {
			result = doGetRoots();
		} catch (Exception ex) {
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			// Exit is logged in every case. After a failure, result is still null and is logged as
			// such.
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Obtiene los certificados raíz. Los implementadores son los únicos
	 * encargados de obtener las raíces desde su repositorio.
	 * 
	 * @return Obtiene las raíces pertinentes.
	 * @throws KeyStoreException
	 *             Si se produce algún error al obtener las raíces.
	 */
	protected abstract X509Certificate[] doGetRoots() throws KeyStoreException;

	/**
	 * Verifica la validez de una cadena de certificados.
	 * 
	 * @param certChain
	 *            Cadena de certificados.
	 * @throws ChainValidityException
	 *             Cuando la cadena de certificados es inválida bajo el punto de
	 *             vista del repositorio actual.
	 */
	public void checkChainValidity(CertificateChain certChain)
			throws ChainValidityException {
		String methodName = "checkChainValidity";
		getLogger().entering(getClass().getName(), methodName, certChain);
		try {
			// Implementations may throw ChainValidityException or KeyStoreException. Only the
			// first reaches callers as it is.
			doCheckChainValidity(certChain);
		} catch (ChainValidityException ex) {
			getLogger().throwing(getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(getClass().getName(), methodName);
		}
	}

	/**
	 * Este método lleva la responsabilidad de validar la cadena de certificados
	 * contra las raíces bajo los diferentes repositorios de certificados
	 * confiables.
	 * 
	 * @param certChain
	 *            Cadena de certificados.
	 * @throws ChainValidityException
	 *             Cuando la cadena de certificados es inválida bajo el punto de
	 *             vista del repositorio actual.
	 * @throws KeyStoreException
	 *             Si existe algún error al utilizar el repositorio de
	 *             certificados.
	 */
	protected abstract void doCheckChainValidity(CertificateChain certChain)
			throws ChainValidityException, KeyStoreException;
}
