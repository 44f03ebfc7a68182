/*
 * An RSA public key on the token, either wrapping an existing token object or created from its
 * exponent and modulus.
 */
package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.PublicKey;

public class LunaPublicKeyRsa extends LunaKeyRsa implements LunaPublicKey, PublicKey {

    public LunaPublicKeyRsa(LunaTokenObject key) {
        super(key);
    }

    public LunaPublicKeyRsa(BigInteger exponent, BigInteger modulus) {
        // Borrows a pooled session, stores the exponent and modulus as an RSA public-key session
        // object, then returns the session.
        LunaSession slot = LunaSession.GetNewInstance();
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

        Initialize(lunaAPI.StorePublicKey(slot.GetSessionHandle(), LunaAPI.CKK_RSA,
                LunaAPI.CKA_PUBLIC_EXPONENT, BigIntegerToAttribute(exponent), LunaAPI.CKA_MODULUS, BigIntegerToAttribute(modulus)));
        slot.Free();
    }
}
