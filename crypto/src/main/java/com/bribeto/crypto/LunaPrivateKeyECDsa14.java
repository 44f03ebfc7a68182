/*
 * Represents an EC private key on the token; both constructors defer to LunaKey, which reads its
 * class and type.
 */
package com.bribeto.crypto;

import java.security.PrivateKey;

public class LunaPrivateKeyECDsa14 extends LunaKey implements LunaPrivateKey, PrivateKey {

    public LunaPrivateKeyECDsa14(int hKey) {
        super(hKey);
    }

    public LunaPrivateKeyECDsa14(LunaTokenObject key) {
        super(key);
    }
}
