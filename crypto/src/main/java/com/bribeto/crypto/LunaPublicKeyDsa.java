/*
 * A DSA public key on the token, either wrapping an existing token object or created from its four
 * values.
 */
package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.PublicKey;

public class LunaPublicKeyDsa extends LunaKey implements LunaPublicKey, PublicKey {

    public LunaPublicKeyDsa(LunaTokenObject key) {
        super(key);
    }

    public LunaPublicKeyDsa(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
        // Borrows a pooled session, stores y, p, q and g as a DSA public-key session object, then
        // returns the session to the pool.
        LunaSession slot = LunaSession.GetNewInstance();
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

        Initialize(lunaAPI.StorePublicKey(slot.GetSessionHandle(), LunaAPI.CKK_DSA, LunaAPI.CKA_VALUE, BigIntegerToAttribute(y),
                LunaAPI.CKA_PRIME, BigIntegerToAttribute(p), LunaAPI.CKA_SUBPRIME, BigIntegerToAttribute(q),
                LunaAPI.CKA_BASE, BigIntegerToAttribute(g)));
        slot.Free();
    }
}
