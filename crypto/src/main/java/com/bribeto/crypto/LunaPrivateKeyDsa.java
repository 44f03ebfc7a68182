/*
 * A DSA private key on the token, as a LunaKey marked as a private key.
 */
package com.bribeto.crypto;

import java.security.PrivateKey;

public class LunaPrivateKeyDsa extends LunaKey implements LunaPrivateKey, PrivateKey {

    public LunaPrivateKeyDsa(int hKey) {
        super(hKey);
    }

    public LunaPrivateKeyDsa(LunaTokenObject key) {
        super(key);
    }
}
