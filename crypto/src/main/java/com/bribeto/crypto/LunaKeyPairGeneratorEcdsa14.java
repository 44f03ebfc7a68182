package com.bribeto.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;

public class LunaKeyPairGeneratorEcdsa14 extends KeyPairGeneratorSpi {

    private int mCurveID = 0;

    //******************************************************************
    //* KeyPairGeneratorSpi implementation
    //******************************************************************
    /**
     * Validates the given parameters. If <code>params</code> is not a
     * <code>DSAParameterSpec</code> with P, Q and G set, an
     * <code>InvalidAlgorithmParameterException</code> is thrown.
     *
     * @param params the parameters to be used to generate the keys.
     * @param random the source of randomness for this generator.
     * @exception InvalidAlgorithmParameterException if the <code>params</code>
     *            is inappropriate for this key pair generator.
     */
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (params instanceof DSAParameterSpec) {
            if (((DSAParameterSpec) params).getP() == null ||
                    ((DSAParameterSpec) params).getQ() == null ||
                    ((DSAParameterSpec) params).getG() == null )
                throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorDsa: Incomplete spec");

            // Parameters are only checked, nothing is stored
        } else
            throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorDsa: Bad params");
    }

    /**
     * Initializes the key pair generator to use the given curve.
     * Any random source that is required is supplied by the Luna provider.
     *
     * @param keySize the key size in bits: 256, 384 or 521 (P-256, P-384, P-521).
     * @param secureRandom An application-specified random source.
     * Because the Luna key generation is done on the token, this parameter is ignored.
     */
    public void initialize(int keySize, SecureRandom secureRandom) {
        mCurveID = Arrays.asList(256, 384, 521).indexOf(keySize);
    }

    /**
     * Initializes the key pair generator to use the given curve.
     *
     * @param keySize the key size in bits: 256, 384 or 521.
     */
    public void initialize(int keySize) { initialize(keySize, null); }

    /**
     * Generates a key pair on the token for the selected curve.
     *
     * @return the generated key pair
     */
    public KeyPair generateKeyPair() throws ProviderException {
        int[] aKeypair;
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
        LunaSession slot = LunaSession.GetNewInstance();
        try {
            aKeypair = lunaAPI.GenerateECDsaKeyPair(slot.GetSessionHandle(), LunaAPI.ECDSA_CURVES[mCurveID]);
        } finally {
            slot.Free();
        }

        LunaTokenObject.UnTrash(aKeypair[0]);
        LunaTokenObject.UnTrash(aKeypair[1]);
        LunaPublicKeyECDsa14 pub = new LunaPublicKeyECDsa14(aKeypair[0]);
        LunaPrivateKeyECDsa14 priv = new LunaPrivateKeyECDsa14(aKeypair[1]);

        return new KeyPair(pub, priv);
    }
}
