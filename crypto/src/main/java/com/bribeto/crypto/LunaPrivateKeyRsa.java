/*
 * An RSA private key on the token; it gets the modulus length from LunaKeyRsa.
 */
package com.bribeto.crypto;

import java.security.PrivateKey;

public class LunaPrivateKeyRsa extends LunaKeyRsa implements LunaPrivateKey, PrivateKey {

    public LunaPrivateKeyRsa(int hKey) {
        super(hKey);
    }

    public LunaPrivateKeyRsa(LunaTokenObject key) {
        super(key);
    }
}
