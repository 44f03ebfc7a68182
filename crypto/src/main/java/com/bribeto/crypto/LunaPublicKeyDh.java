/*
 * A Diffie-Hellman public key on the token, as a LunaKey.
 */
package com.bribeto.crypto;

import java.security.PublicKey;

public class LunaPublicKeyDh extends LunaKey implements LunaPublicKey, PublicKey {

    public LunaPublicKeyDh(LunaTokenObject key) {
        super(key);
    }
}
