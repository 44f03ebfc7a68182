/*
 * Holds the password, salt, iteration count and PKCS#11 PBE mechanism that the PBE key factories
 * pass on to LunaSecretKeyPBE. The arrays are copied in and out, so later changes by the caller do
 * not reach this key. getAlgorithm maps the mechanism to a JCA name, and any unknown mechanism
 * gives "PBE".
 */
package com.bribeto.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.interfaces.PBEKey;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * A password-based key as given to the PBE key factories, before it is derived onto the token.
 */
public class LunaPBEKey implements PBEKey {
    private final int mIterationCount;
    private final char[] mPassword;
    private final byte[] mSalt;
    private final long mMechType;

    public LunaPBEKey(int iterationCount, char[] password, byte[] salt, long mechType) {
        mIterationCount = iterationCount;
        // A null password throws here, while a null salt stays null.
        mPassword = password.clone();
        mSalt = salt == null ? null : salt.clone();
        mMechType = mechType;
    }

    public int getIterationCount() { return mIterationCount; }

    public char[] getPassword() { return mPassword.clone(); }

    public byte[] getSalt() { return mSalt == null ? null : mSalt.clone(); }

    /** The PBE name of the PKCS#11 mechanism (CKM_PBE_MD2_DES_CBC, CKM_PBE_MD5_DES_CBC, CKM_PBE_SHA1_DES3_EDE_CBC). */
    public String getAlgorithm() {
        if (mMechType == PKCS11Constants.CKM_PBE_MD2_DES_CBC)
            return "PBEWithMD2AndDES";
        if (mMechType == PKCS11Constants.CKM_PBE_MD5_DES_CBC)
            return "PBEWithMD5AndDES";
        if (mMechType == PKCS11Constants.CKM_PBE_SHA1_DES3_EDE_CBC)
            return "PBEWithSHA1AndDESede";
        return "PBE";
    }

    public String getFormat() { return "RAW"; }

    /**
     * Example: the password "pé" encodes as 3 bytes, because é takes 2 bytes in UTF-8.
     */
    public byte[] getEncoded() { return new String(mPassword).getBytes(StandardCharsets.UTF_8); }
}
