package com.syrinex.crypto.exception;

/**
 * Excepcion base de los servicios criptograficos.
 */
public class CryptoException extends Exception {

    /**
     * Crea una excepcion sin mensaje ni causa subyacente.
     */
    public CryptoException() {
        // This is a checked exception, so every method letting it or a subclass escape must
        // declare it.
        super();
    }

    /**
     * Crea una excepcion con un mensaje.
     */
    public CryptoException(final String msg) {
        super(msg);
    }

    /**
     * Crea una excepcion con un mensaje y su causa.
     */
    public CryptoException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    /**
     * Crea una excepcion a partir de su causa.
     */
    public CryptoException(final Throwable cause) {
        super(cause);
    }
}
