package com.syrinex.crypto.exception;

/**
 * Excepcion que se lanza cuando falla la comunicacion con un servidor remoto.
 */
public class CommunicationException extends CryptoException {

    public CommunicationException() {
        super();
    }

    public CommunicationException(final String msg) {
        super(msg);
    }

    /**
     * TimestampServerImpl wraps each IOException of its HTTP calls here and keeps it as the cause.
     */
    public CommunicationException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public CommunicationException(final Throwable cause) {
        super(cause);
    }
}
