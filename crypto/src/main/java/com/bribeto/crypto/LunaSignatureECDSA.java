/*
 * ECDSA signature engine on LunaSignature that uses CKM_ECDSA unless another mechanism is given;
 * both conversion hooks copy bytes unchanged, so signatures are exactly what the token produces
 * and expects.
 */
package com.bribeto.crypto;

import java.security.SignatureException;

public class LunaSignatureECDSA extends LunaSignature {

    public LunaSignatureECDSA() {
        super(LunaAPI.CKM_ECDSA);
    }

    public LunaSignatureECDSA(long mech) {
        super(mech);
    }

    /**
     * Returns a copy of the raw signature bytes produced by the token.
     */
    protected byte[] EncodeSignature(byte[] sigValue, int signatureOffset, int signatureLen) throws SignatureException {
        byte[] sigOut = new byte[signatureLen];

        System.arraycopy(sigValue, signatureOffset, sigOut, 0, signatureLen);
        return sigOut;
    }

    protected byte[] DecodeSignature(byte[] signature, int offset, int len) throws SignatureException {
        // Verification passes the caller's bytes to the token with no DER parsing.
        byte[] sigOut = new byte[len];

        System.arraycopy(signature, offset, sigOut, 0, len);
        return sigOut;
    }

}
