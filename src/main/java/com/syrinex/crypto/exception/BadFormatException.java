package com.syrinex.crypto.exception;

/**
 * Excepcion que se lanza cuando los datos leidos no tienen el formato esperado.
 */
public class BadFormatException extends CryptoException {

    /**
     * Being a CryptoException, it is also caught by any catch of that base type.
     */
    public BadFormatException(final String msg) {
        super(msg);
    }

    public BadFormatException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public BadFormatException(final Throwable cause) {
        super(cause);
    }
}
