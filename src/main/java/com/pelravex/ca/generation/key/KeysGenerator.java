/*
 * Declares key-pair creation for a given key size, and separately for CA and for user key pairs.
 */
package com.pelravex.ca.generation.key;

import java.security.KeyPair;

public interface KeysGenerator {
    public KeyPair createKeyPair(int keySize);
    
    public KeyPair createCAKeyPair();
    
    public KeyPair createUserKeyPair();

}
