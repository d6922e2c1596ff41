package com.syrinex.crypto.certificate.ca.exception;

import com.syrinex.crypto.exception.CryptoException;

/**
 * Se lanza cuando sucede un error al validar la cadena de certificación.
 * 
 * 
 */
public class ChainValidityException extends CryptoException {

	/**
	 * Construye la excepción con el mensaje dado.
	 * 
	 * @param message
	 *            Mensaje de error.
	 */
	public ChainValidityException(String message) {
		// Used for chain validation failures that have no underlying exception.
		super(message);
	}

	/**
	 * Construye la excepción con el mensaje dado y la excepción que la causa.
	 * 
	 * @param message
	 *            Mensaje de error.
	 * @param cause
	 *            Excepción que causa a la actual.
	 */
	public ChainValidityException(String message, Throwable cause) {
		// Keeps the lower-level exception as the cause when validation fails because of another
		// error.
		super(message, cause);
	}
}
