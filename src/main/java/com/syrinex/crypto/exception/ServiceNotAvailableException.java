package com.syrinex.crypto.exception;

/**
 * Excepcion que se lanza cuando un servicio no esta disponible.
 */
public class ServiceNotAvailableException extends CryptoException {
}
