package com.pelravex.common.exception;

/**
 * Excepción base de los componentes Pelravex.
 * 
 * 
 */
public class PelravexException extends Exception {

	/**
	 * Crea la excepción con el mensaje dado.
	 * 
	 * @param aMessage
	 *            Mensaje del error.
	 */
	public PelravexException(String aMessage) {
		super(aMessage);
	}

	/**
	 * Crea la excepción con el mensaje y la causa dados.
	 * 
	 * @param aMessage
	 *            Mensaje del error.
	 * @param aCause
	 *            Causa del error.
	 */
	public PelravexException(String aMessage, Throwable aCause) {
		// The cause is kept for getCause() and stack traces, and the message stays the one given.
		super(aMessage, aCause);
	}
}
