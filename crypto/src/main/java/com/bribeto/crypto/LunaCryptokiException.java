package com.bribeto.crypto;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/** A PKCS#11 call that the token answered with a CKR_* value other than CKR_OK. */
public class LunaCryptokiException extends LunaException {

    private final long mCKR;

    public LunaCryptokiException(long ckr) {
        super("token error " + PKCS11Constants.ckrCodeToName(ckr));
        mCKR = ckr;
    }

    public long GetCKRValue() { return mCKR; }
}
