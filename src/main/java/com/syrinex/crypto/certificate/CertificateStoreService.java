package com.syrinex.crypto.certificate;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;

import java.security.UnrecoverableKeyException;

/**
 * Esta interfase almacena certificados y sus llaves dentro de un servicio
 * remoto. Provee los métodos necesarios para que un cliente inscriba y
 * administre sus certificados.
 * 
 * 
 */
public interface CertificateStoreService {

	/**
	 * Nombre por el cual se identifica este servicio dentro de los diferentes
	 * repositorios.
	 * 
	 */
	public static final String NAME = "CertificateStoreService";

	/**
	 * Obtiene el arreglo con todas las cadenas de certificados con clave
	 * secreta.
	 * 
	 * @return PrivateKeyCertificateChain[]
	 */
	public PrivateKeyCertificateChain[] getPrivateKeyCertificateChains();

	/**
	 * Este metodo elimina la cadena de certificados del repositorio y la
	 * contraseña que se utiliza para desbloquear su clave.
	 * 
	 * @param certChain
	 *            Cadena de certificados.
	 */
	public void removePrivateKeyCertificateChain(
			PrivateKeyCertificateChain certChain);

	/**
	 * Agrega una nueva cadena de certificados con clave privada y actualiza su
	 * contraseña.
	 * 
	 * @param certChain
	 *            Cadena de certificados con clave privada.
	 * @param password
	 *            Contraseña.
	 * @throws UnrecoverableKeyException
	 *             El password proporcionado no puede recuperar la clave.
	 */
	public void addPrivateKeyCertificateChain(
			PrivateKeyCertificateChain certChain, char[] password)
			throws UnrecoverableKeyException;

	/**
	 * Modifica la contraseña utilizada por la cadena de certificados dada.
	 * 
	 * @param certChain
	 *            Cadena de certificados con clave privada.
	 * @param oldPassword
	 *            Viejo password.
	 * @param newPassword
	 *            Nueva contraseña.
	 * @throws UnrecoverableKeyException
	 *             La nueva no puede recuperar la clave.
	 */
	public void changePassword(PrivateKeyCertificateChain certChain,
			String oldPassword, String newPassword)
			throws UnrecoverableKeyException;

	/**
	 * Obtiene el servicio utilizado para inscribir certificados.
	 * 
	 * @return CertificateStoreEnrollmentService
	 */
	public CertificateStoreEnrollmentService getEnrollmentService();

}
