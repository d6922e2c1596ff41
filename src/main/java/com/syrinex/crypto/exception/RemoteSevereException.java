package com.syrinex.crypto.exception;

/**
 * Excepcion que se lanza cuando ocurre un error en un host remoto.
 */
public class RemoteSevereException extends CommunicationException {

    /**
     * Crea una excepcioacuten sin mensaje ni causa subyacente.
     */
    public RemoteSevereException() {
        // Every constructor only forwards to CommunicationException, so a handler for
        // CommunicationException also receives this remote-host error.
        super();
    }

    /**
     * Crea una excepcioacuten.
     *
     * @param msg El mensaje de la excepciooacuten.
     */
    public RemoteSevereException(final String msg) {
        super(msg);
    }

    /**
     * Crea una excepcion a partir de otra causa.
     *
     * @see CryptoException#CryptoException(String,Throwable)
     */
    public RemoteSevereException(final String msg,
            final Throwable cause) {
        super(msg, cause);
    }

    /**
     * Crea una excepcion a partir de otra causa.
     *
     * @see CryptoException#CryptoException(String,Throwable)
     */
    public RemoteSevereException(final Throwable cause) {
        super(cause);
    }
}
