package com.bribeto.cryptox;

import javax.crypto.SecretKey;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * Serves both the HmacSHA1 and HmacMD5 registrations by passing fixed mechanism CKM_GENERIC_SECRET_KEY_GEN.
 */
public class LunaKeyGeneratorGenericSecret extends LunaKeyGeneratorSecret {
    public LunaKeyGeneratorGenericSecret() {
    }

    public SecretKey engineGenerateKey() {
        return super.engineGenerateKey(PKCS11Constants.CKM_GENERIC_SECRET_KEY_GEN);
    }
}
