/*
 * Decodes DER EC parameters through the JDK "EC" AlgorithmParameters and returns the curve's field
 * size. For example, P-384 parameters give 384; any decoding failure becomes LunaException.
 */
package com.bribeto.crypto;

import java.security.AlgorithmParameters;
import java.security.spec.ECParameterSpec;

public class LunaECUtils {

    /** Field size in bits of DER-encoded EC parameters (CKA_ECDSA_PARAMS). */
    public static int getFieldSize(byte[] params) {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(params);
            return ap.getParameterSpec(ECParameterSpec.class).getCurve().getField().getFieldSize();
        } catch (Exception e) {
            throw new LunaException("LunaECUtils: bad EC parameters: " + e.getMessage());
        }
    }
}
