/*
 * Computes an elliptic-curve Diffie-Hellman shared secret on the token and returns it as a
 * handle-backed secret key, following the same init, single doPhase and generateSecret sequence as
 * the DH agreement. Unlike DH, the peer key may be any ECPublicKey and is wrapped in the
 * provider's own EC public key type. The requested key length is checked against the curve's field
 * size before any session is opened. The peer key is cleared after each successful derivation, and
 * the private key is kept for reuse.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;
import com.bribeto.crypto.LunaCryptokiException;
import com.bribeto.crypto.LunaECUtils;
import com.bribeto.crypto.LunaException;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaPrivateKeyECDsa14;
import com.bribeto.crypto.LunaPublicKeyECDsa14;
import com.bribeto.crypto.LunaSecretKey;
import com.bribeto.crypto.LunaSession;
import com.bribeto.crypto.LunaTokenManager;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.SecretKey;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaKeyAgreementEcDh extends LunaKeyAgreement {
    private LunaPrivateKeyECDsa14 privateKey;
    private LunaPublicKeyECDsa14 publicKey;

    public LunaKeyAgreementEcDh() {
        super("LunaKeyAgreementEcDh");
    }

    /**
     * A token EC private key is used directly; any other ECPrivateKey is injected into the token
     * first so that derivation has a key handle.
     */
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        if(key instanceof LunaPrivateKeyECDsa14) {
            this.privateKey = (LunaPrivateKeyECDsa14)key;
        } else {
            if(!(key instanceof ECPrivateKey)) {
                throw new InvalidKeyException("Invalid key: " + key.getClass());
            }

            this.privateKey = (LunaPrivateKeyECDsa14)LunaKey.InjectPrivateKey((ECPrivateKey)key);
        }

    }

    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
        if(this.privateKey == null) {
            throw new IllegalStateException("Key agreement hasn\'t been intialized");
        } else if(!lastPhase) {
            throw new IllegalStateException("Last phase of the agreement");
        } else {
            if(key instanceof LunaPublicKeyECDsa14) {
                this.publicKey = (LunaPublicKeyECDsa14)key;
            } else {
                if(!(key instanceof ECPublicKey)) {
                    throw new InvalidKeyException("Invalid key: " + key.getClass());
                }

                // A software EC public key is rebuilt from its point W and curve parameters, so
                // derivation and the size check read the point and field through one type.
                ECPublicKey ecKey = (ECPublicKey)key;
                this.publicKey = new LunaPublicKeyECDsa14(ecKey.getW(), ecKey.getParams());
            }

            return null;
        }
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        if(this.privateKey != null && this.publicKey != null) {
            long keyType;
            try {
                keyType = LunaKey.GetKeyType(algorithm);
            } catch (ProviderException e) {
                throw new NoSuchAlgorithmException("Algorithm " + algorithm + " is unknown");
            }

            // The length is computed once, before the size check and the retry loop, whereas DH
            // computes it inside each attempt. An unknown key type fails here with
            // NoSuchAlgorithmException before any session is opened.
            int keyLen = this.getKeyLength(keyType);
            // Requested key bits may not exceed the curve field size. CKK_GENERIC_SECRET is exempt because
            // its length comes from that field size. For example, a 256-bit field accepts 24 bytes
            // (192 bits) but rejects 128 bytes (1024 bits).
            if(keyType != LunaAPI.CKK_GENERIC_SECRET && LunaECUtils.getFieldSize(this.publicKey.getParams()) < keyLen * 8) {
                throw new InvalidKeyException("Derived secret is too small to generate the secret key");
            } else {
                LunaTokenManager tokenManager = LunaTokenManager.getInstance();
                LunaAPI api = tokenManager.GetLunaAPI();
                LunaSession session = null;
                int count = 0;
                int secretKeyHandle = -1;

                // Allows up to 500 attempts, each in a fresh session that is freed afterwards.
                // Only an invalid session handle leads to another try.
                do {
                    ++count;

                    try {
                        session = LunaSession.GetNewInstance();
                        secretKeyHandle = api.DeriveKeyEcDh(session.GetSessionHandle(), this.privateKey.GetKeyHandle(), this.publicKey.getP(), null, keyType, tokenManager.SecretKeysAreExtractable(), keyLen);
                    } catch (LunaCryptokiException e) {
                        // a key size out of range is reported; an invalid session handle retries
                        if(e.GetCKRValue() == PKCS11Constants.CKR_KEY_SIZE_RANGE) {
                            // The token's own size rejection is reported with the same message as
                            // the field-size check above, with the Cryptoki error kept as the
                            // cause.
                            throw new InvalidKeyException("Derived secret is too small to generate the secret key", e);
                        }

                        if(e.GetCKRValue() != PKCS11Constants.CKR_SESSION_HANDLE_INVALID) {
                            throw e;
                        }
                    } finally {
                        session.Free();
                    }
                } while(count < 500 && secretKeyHandle == -1);

                // The handle is still -1 only if no attempt produced one, for example when all 500
                // attempts hit an invalid session handle.
                if(secretKeyHandle == -1) {
                    throw new LunaException(this.CLASSNAME + ": Unable to derive secret key");
                } else {
                    // Clears the peer key, so another doPhase is needed before the next
                    // generateSecret.
                    this.publicKey = null;
                    return new LunaSecretKey(secretKeyHandle);
                }
            }
        } else {
            throw new IllegalStateException(this.CLASSNAME + ": Key agreement hasn\'t been intialized.");
        }
    }

    /**
     * Returns the byte length of the curve field, rounded up: a 256-bit field gives 32 and a
     * 521-bit field gives (521 + 7) >> 3 = 66. It serves as the CKK_GENERIC_SECRET length, which
     * is why that type skips the field-size check.
     */
    protected int getDHKeyLen() {
        return (LunaECUtils.getFieldSize(this.publicKey.getParams()) + 7) >> 3;
    }
}
