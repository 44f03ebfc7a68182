/*
 * Computes a Diffie-Hellman shared secret on the token and returns it as a handle-backed secret
 * key. init stores a token private key, importing a software DH private key first if needed, and a
 * single final doPhase stores the peer public key. generateSecret then derives a key of the
 * requested algorithm's type from the private key handle and the peer's public value Y. The peer
 * key is cleared after each successful derivation, so every new secret needs another doPhase,
 * while the private key is kept.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;
import com.bribeto.crypto.LunaCryptokiException;
import com.bribeto.crypto.LunaException;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaPrivateKeyDh;
import com.bribeto.crypto.LunaSecretKey;
import com.bribeto.crypto.LunaSession;
import com.bribeto.crypto.LunaTokenManager;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaKeyAgreementDh extends LunaKeyAgreement {
    private LunaPrivateKeyDh privateKey;
    private DHPublicKey publicKey;

    public LunaKeyAgreementDh() {
        super("LunaKeyAgreementDh");
    }

    /**
     * A key that is already a token DH private key is used as is; any other DHPrivateKey is first
     * injected into the token so that a handle exists for derivation. Re-initializing replaces the
     * private key but leaves any stored peer key in place.
     */
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        if(key instanceof LunaPrivateKeyDh) {
            this.privateKey = (LunaPrivateKeyDh)key;
        } else {
            if(!(key instanceof DHPrivateKey)) {
                throw new InvalidKeyException("Invalid key: " + key.getClass());
            }

            this.privateKey = (LunaPrivateKeyDh)LunaKey.InjectPrivateKey((DHPrivateKey)key);
        }

    }

    /**
     * Only a one-phase agreement is supported. The call must be the last phase and returns no
     * intermediate key, and a later call replaces the stored peer key.
     */
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
        if(this.privateKey == null) {
            throw new IllegalStateException("Key agreement hasn\'t been intialized");
        } else if(!lastPhase) {
            throw new IllegalStateException("Last phase of the agreement");
        } else if(key instanceof DHPublicKey) {
            this.publicKey = (DHPublicKey)key;
            return null;
        } else {
            throw new InvalidKeyException("Invalid key: " + key.getClass());
        }
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        if(this.privateKey != null && this.publicKey != null) {
            long keyType;
            try {
                // An unrecognized algorithm name surfaces as NoSuchAlgorithmException rather than
                // the ProviderException thrown by the lookup.
                keyType = LunaKey.GetKeyType(algorithm);
            } catch (ProviderException e) {
                throw new NoSuchAlgorithmException("Algorithm " + algorithm + " is unknown");
            }

            LunaTokenManager manager = LunaTokenManager.getInstance();
            LunaAPI api = manager.GetLunaAPI();
            LunaSession session = null;
            int retry = 0;
            int secretHandle = -1;

            // Each attempt opens a fresh session and frees it afterwards, whether or not it
            // succeeded. Only CKR_SESSION_HANDLE_INVALID leads to another try, up to 1000
            // attempts, and any other Cryptoki error is rethrown.
            do {
                ++retry;

                try {
                    session = LunaSession.GetNewInstance();
                    // getKeyLength runs inside the attempt, and for CKK_GENERIC_SECRET it reads the peer's
                    // prime, so publicKey must already be set. Extractability follows the token
                    // manager setting.
                    secretHandle = api.DeriveKeyDh(session.GetSessionHandle(), this.privateKey.GetKeyHandle(), LunaKey.BigIntegerToAttribute(this.publicKey.getY()), keyType, manager.SecretKeysAreExtractable(), this.getKeyLength(keyType));
                } catch (LunaCryptokiException e) {
                    // an invalid session handle: retry with a new session
                    if(e.GetCKRValue() != PKCS11Constants.CKR_SESSION_HANDLE_INVALID) {
                        throw e;
                    }
                } finally {
                    session.Free();
                }
            } while(retry < 1000 && secretHandle == -1);

            // The handle is still -1 here only if no attempt produced a handle, for example when
            // all 1000 attempts hit an invalid session handle.
            if(secretHandle == -1) {
                throw new LunaException("Unable to derive secret key");
            } else {
                // Clears the peer key, so the next generateSecret throws IllegalStateException
                // until doPhase is called again.
                this.publicKey = null;
                return new LunaSecretKey(secretHandle);
            }
        } else {
            throw new IllegalStateException("Key agreement hasn\'t been intialized.");
        }
    }

    /**
     * Returns the byte length of the peer's prime, rounded up: a 2048-bit p gives (2048 + 7) >> 3
     * = 256 and a 1025-bit p gives 129. It is the secret length used for CKK_GENERIC_SECRET.
     */
    protected int getDHKeyLen() {
        return (this.publicKey.getParams().getP().bitLength() + 7) >> 3;
    }
}
