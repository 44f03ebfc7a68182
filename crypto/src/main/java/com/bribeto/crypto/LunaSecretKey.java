/*
 * A secret key on the token; InjectSecretKey copies a software key's value into a new token
 * session object.
 */
package com.bribeto.crypto;

import javax.crypto.SecretKey;

public class LunaSecretKey extends LunaKey implements SecretKey {

    public LunaSecretKey(int hKey) {
        super(hKey);
    }

    public LunaSecretKey(LunaTokenObject key) {
        super(key);
    }

    /** Makes a token key object holding the value of a software secret key. */
    public static LunaSecretKey InjectSecretKey(SecretKey key) {
        // The JCA algorithm name, e.g. "AES", chooses the PKCS#11 key type.
        long keyType = GetKeyType(key.getAlgorithm());
        LunaTokenManager tm = LunaTokenManager.getInstance();
        LunaSession slot = LunaSession.GetNewInstance();
        try {
            return new LunaSecretKey(tm.GetLunaAPI().StoreSecretKey(slot.GetSessionHandle(), keyType, key.getEncoded(),
                    tm.SecretKeysAreExtractable()));
        } finally {
            // The session goes back to the pool even when storing fails.
            slot.Free();
        }
    }
}
