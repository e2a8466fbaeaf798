package com.torlelin.iosinfra.util;

import com.torlelin.iosinfra.api.security.SupervisionSecurityException;

import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Supervision keys and certificates from a key store.
 */
public class KeysService {

    private final KeyStore keyStore;
    private final char[] password;

    public KeysService(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    public Certificate[] getCertChain(String alias) throws SupervisionSecurityException {
        throw new UnsupportedOperationException("Supervised pairing is issue 6");
    }

    public byte[] cmsSign(byte[] data, String alias) throws Exception {
        throw new UnsupportedOperationException("Supervised pairing is issue 6");
    }
}
