/*
 * Base of the public and private RSA key classes; it reads the modulus length from the token
 * object.
 */
package com.bribeto.crypto;

public class LunaKeyRsa extends LunaKey {

    protected LunaKeyRsa() {
    }

    public LunaKeyRsa(int hKey) {
        super(hKey);
    }

    public LunaKeyRsa(LunaTokenObject key) {
        super(key);
    }

    /** @return modulus length in bits */
    public int GetModulusLength() {
        // Example: a 2048-bit modulus gives 2048.
        return AttributeToBigInteger(mObject.GetLargeAttribute(LunaAPI.CKA_MODULUS)).bitLength();
    }
}
