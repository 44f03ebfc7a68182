package com.bribeto.crypto;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class LunaSecretKeyPBE {

    /**
     * Derives the key of a PBE key by its algorithm's own scheme (PKCS#12 for SHA1AndDESede,
     * PKCS#5 v1 for the DES ones) and injects it onto the token; the token has no PBE key
     * generation. The scheme's 8-byte IV goes into iv when one is given.
     */
    public static SecretKey InjectPBEKey(PBEKey key, byte[] iv) throws InvalidKeyException {
        String alg = key.getAlgorithm();
        PBEParametersGenerator gen;
        byte[] password;
        int keyBits = 64;
        if (alg.equalsIgnoreCase("PBEWithSHA1AndDESede")) {
            gen = new PKCS12ParametersGenerator(new SHA1Digest());
            password = PBEParametersGenerator.PKCS12PasswordToBytes(key.getPassword());
            keyBits = 192;
        } else if (alg.equalsIgnoreCase("PBEWithMD5AndDES") || alg.equalsIgnoreCase("PBEWithMD2AndDES")) {
            gen = new PKCS5S1ParametersGenerator(alg.toUpperCase().contains("MD5") ? new MD5Digest() : new MD2Digest());
            password = PBEParametersGenerator.PKCS5PasswordToBytes(key.getPassword());
        } else {
            throw new InvalidKeyException("LunaSecretKeyPBE: unsupported PBE algorithm " + alg);
        }
        gen.init(password, key.getSalt(), key.getIterationCount());
        ParametersWithIV derived = (ParametersWithIV) gen.generateDerivedParameters(keyBits, 64);
        if (iv != null)
            System.arraycopy(derived.getIV(), 0, iv, 0, 8);
        byte[] raw = ((KeyParameter) derived.getParameters()).getKey();
        return LunaSecretKey.InjectSecretKey(new SecretKeySpec(raw, keyBits == 192 ? "DESede" : "DES"));
    }
}
