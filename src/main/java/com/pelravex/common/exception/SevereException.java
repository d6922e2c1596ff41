package com.pelravex.common.exception;

/**
 * Excepción que envuelve un error grave e inesperado.
 * 
 * 
 */
public class SevereException extends PelravexException {

	/**
	 * Crea la excepción a partir de su causa.
	 * 
	 * @param aCause
	 *            Causa del error.
	 */
	public SevereException(Throwable aCause) {
		// String.valueOf gives the message "null" for a null cause. Otherwise the message is the
		// cause's toString(), meaning its class name and message.
		super(String.valueOf(aCause), aCause);
	}
}
