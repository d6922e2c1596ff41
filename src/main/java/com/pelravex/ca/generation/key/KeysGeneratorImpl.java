package com.pelravex.ca.generation.key;

import com.pelravex.ca.provider.BCProviderConstants;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Generador de pares de claves RSA del proveedor BC.
 * 
 */
public class KeysGeneratorImpl implements KeysGenerator {

	/**
	 * Tamaño de las claves de una CA.
	 */
	public static final int CA_KEY_SIZE = 4096;

	/**
	 * Tamaño de las claves de un usuario.
	 */
	public static final int USER_KEY_SIZE = 2048;

	/**
	 * An invalid size escapes as the unchecked InvalidParameterException from initialize. A
	 * missing algorithm or provider becomes an IllegalStateException, so callers declare nothing.
	 */
	public KeyPair createKeyPair(int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BCProviderConstants.PROVIDER);
			generator.initialize(keySize);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("No se puede generar el par de claves", ex);
		}
	}

	public KeyPair createCAKeyPair() {
		return createKeyPair(CA_KEY_SIZE);
	}

	public KeyPair createUserKeyPair() {
		return createKeyPair(USER_KEY_SIZE);
	}
}
