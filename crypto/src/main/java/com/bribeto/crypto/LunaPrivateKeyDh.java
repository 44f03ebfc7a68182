/*
 * A Diffie-Hellman private key on the token, as a LunaKey marked private.
 */
package com.bribeto.crypto;

import java.security.PrivateKey;

public class LunaPrivateKeyDh extends LunaKey implements LunaPrivateKey, PrivateKey {

    public LunaPrivateKeyDh(int hKey) {
        super(hKey);
    }

    public LunaPrivateKeyDh(LunaTokenObject key) {
        super(key);
    }
}
