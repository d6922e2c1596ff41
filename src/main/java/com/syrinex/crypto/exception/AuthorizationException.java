package com.syrinex.crypto.exception;

/**
 * Excepcioacuten para cuando una operacioacuten es ejecutada por un usuario sin la autorizacioacuten
 * correcta.
 */
public class AuthorizationException extends CryptoException {
    /**
     * Construye una excepcioacuten sin causa subyacente.
     */
    public AuthorizationException(final String msg) {
        // Only a message is kept; this exception never carries an underlying cause.
        super(msg);
    }

}
