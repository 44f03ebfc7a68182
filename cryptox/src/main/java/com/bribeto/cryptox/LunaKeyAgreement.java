package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.ShortBufferException;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * Base class for token-backed agreements. Only the SecretKey form of generateSecret is supported,
 * and subclasses supply the length used for CKK_GENERIC_SECRET.
 */
abstract class LunaKeyAgreement extends KeyAgreementSpi {
    protected final String CLASSNAME;

    protected LunaKeyAgreement(String classname) {
        this.CLASSNAME = classname;
    }

    /**
     * The parameter spec is ignored, so initialisation depends only on the key.
     */
    protected void engineInit(Key key, AlgorithmParameterSpec algParamSpec , SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.engineInit(key, random);
    }

    /**
     * Raw shared-secret bytes are never returned. Callers must request a SecretKey by algorithm
     * name.
     */
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        throw new IllegalStateException(this.CLASSNAME + ": Unsupported generateSecret method.");
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
        throw new IllegalStateException(this.CLASSNAME + ": Unsupported generateSecret method.");
    }

    /**
     * Maps a key type from LunaKey.GetKeyType to a byte length: CKK_DES→8, CKK_DES3→24, CKK_RC2/RC4/RC5→128,
     * CKK_AES/ARIA→16, and CKK_GENERIC_SECRET→getDHKeyLen(). Any other value throws NoSuchAlgorithmException.
     */
    protected int getKeyLength(long keyType) throws NoSuchAlgorithmException {
        int keyLen;
        if(keyType == LunaAPI.CKK_DES) {
            keyLen = 8;
        } else if(keyType == LunaAPI.CKK_DES3) {
            keyLen = 24;
        } else if(keyType != LunaAPI.CKK_RC2 && keyType != LunaAPI.CKK_RC4 && keyType != LunaAPI.CKK_RC5) {
            if(keyType != LunaAPI.CKK_AES && keyType != PKCS11Constants.CKK_ARIA) {
                if(keyType != LunaAPI.CKK_GENERIC_SECRET) {
                    throw new NoSuchAlgorithmException(this.CLASSNAME + ": Invalid mechanism " + keyType);
                }

                keyLen = this.getDHKeyLen();
            } else {
                keyLen = 16;
            }
        } else {
            keyLen = 128;
        }

        return keyLen;
    }

    /**
     * In the shown callers this runs only for CKK_GENERIC_SECRET, after the peer public key has been set.
     */
    protected abstract int getDHKeyLen();
}
