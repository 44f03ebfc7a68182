/*
 * Represents an EC public key on the token, either wrapping an existing object or storing a new
 * one from an encoded point and curve parameters. The ECPoint constructor has the JDK EC
 * KeyFactory build a standard X.509 encoding and splits it into the DER parameters and the point,
 * and both are handed to the token. The two getters read the stored parameters and point back from
 * the token.
 */
package com.bribeto.crypto;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class LunaPublicKeyECDsa14 extends LunaKey implements LunaPublicKey, PublicKey {

    public LunaPublicKeyECDsa14(int hKey) {
        super(hKey);
    }

    public LunaPublicKeyECDsa14(LunaTokenObject key) {
        super(key);
    }

    public LunaPublicKeyECDsa14(byte[] point, byte[] params) {
        LunaSession slot = LunaSession.GetNewInstance();
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

        try {
            // The implicit LunaKey() runs first; Initialize then swaps in the stored object and
            // reads its class and type, and the session is freed even when storing fails.
            Initialize(lunaAPI.StoreECDsaPublicKey(slot.GetSessionHandle(), params, point));
        } finally {
            slot.Free();
        }
    }

    /** Stores a software EC public key (point and curve) on the token. */
    public LunaPublicKeyECDsa14(ECPoint w, ECParameterSpec spec) {
        this(Encode(w, spec, false), Encode(w, spec, true));
    }

    /** DER parameters, or the point as the DER OCTET STRING of CKA_EC_POINT. */
    private static byte[] Encode(ECPoint w, ECParameterSpec spec, boolean params) {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(
                    KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec)).getEncoded());
            return params ? info.getAlgorithm().getParameters().toASN1Primitive().getEncoded()
                    : new DEROctetString(info.getPublicKeyData().getBytes()).getEncoded();
        } catch (Exception e) {
            throw new LunaException("LunaPublicKeyECDsa14: bad EC public key: " + e.getMessage());
        }
    }

    public byte[] getParams() {
        return mObject.GetLargeAttribute(LunaAPI.CKA_ECDSA_PARAMS);
    }

    public byte[] getP() {
        return mObject.GetLargeAttribute(LunaAPI.CKA_EC_POINT);
    }
}
