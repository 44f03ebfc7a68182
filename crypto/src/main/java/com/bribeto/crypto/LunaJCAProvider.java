package com.bribeto.crypto;

import java.security.Provider;

/** Registers the JCA services whose keys and operations live on the PKCS#11 token. */
public class LunaJCAProvider extends Provider {

    public LunaJCAProvider() {
        super("LunaJCAProvider", "1.0", "JCA provider for keys on a PKCS#11 token");
        put("KeyPairGenerator.ECDSA", "com.bribeto.crypto.LunaKeyPairGeneratorEcdsa14");
        put("Signature.ECDSA", "com.bribeto.crypto.LunaSignatureECDSA");
        put("AlgorithmParameters.IV", "com.bribeto.crypto.LunaParametersIV");
    }
}
