package com.bribeto.cryptox;

import javax.crypto.SecretKey;

/**
 * Serves both the HmacSHA1 and HmacMD5 registrations by passing fixed mechanism 848.
 */
public class LunaKeyGeneratorGenericSecret extends LunaKeyGeneratorSecret {
    public LunaKeyGeneratorGenericSecret() {
    }

    public SecretKey engineGenerateKey() {
        return super.engineGenerateKey(848L);
    }
}
