/*
 * Base SignatureSpi for signing and verifying with keys on the Luna token. The init methods reduce
 * the key to a token handle, turning software RSA, DSA and X.509 public keys into Luna keys and
 * injecting software RSA or DSA private keys, while update calls only buffer data in memory. At
 * sign or verify time the whole buffer goes to the token in one Init, Update and Final sequence on
 * a fresh session, using the mechanism the subclass chose. Subclasses supply EncodeSignature and
 * DecodeSignature to convert between the token's raw signature and the caller's format.
 */
package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.x509.X509Key;

public abstract class LunaSignature extends SignatureSpi {

    /**
     * Only the handle of the key from the last init is kept, not the key object.
     */
    protected int mKeyHandle;
    protected long mMechType;
    /**
     * All data passed to update since the last reset; it is sent to the token in one piece.
     */
    protected byte[] mByteArray;
    protected boolean mOperationActive;
    protected AlgorithmParameters mAlgParams;
    /**
     * Chooses which Final call complete uses to end an operation.
     */
    protected boolean mIsSign;
    /**
     * Mechanism parameter passed to SignInit and VerifyInit; empty by default, and
     * engineSetParameter leaves it unchanged.
     */
    protected byte[] params = new byte[] {};

    public LunaSignature(long mechanism) {
        this.mMechType = mechanism;
        mOperationActive = false;
        mAlgParams = null;
        mByteArray = new byte[0];
    }

    /**
     * Ends any operation still open on the session by calling the matching Final and discarding
     * the result, then clears the buffer. LunaException is ignored and other exceptions are
     * printed; the session is not freed here, so callers free it next.
     */
    protected void complete(LunaSession slot) {
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

        if (slot != null)
            try {
                if (mIsSign) {
                    // 512 bytes matches the raw signature buffer engineSign uses.
                    byte[] sig = new byte[512];
                    lunaAPI.SignFinal(slot.GetSessionHandle(), sig, 0, sig.length);
                } else {
                    lunaAPI.VerifyFinal(slot.GetSessionHandle(), (new byte[] {}), 0, 0);
                }
            } catch (LunaException le) {
                // token errors while finishing the operation are ignored
            } catch (Exception le) {
                le.printStackTrace();
            }

        mByteArray = new byte[0];
    }

    protected void engineInitVerify(PublicKey pubkey) throws InvalidKeyException, ProviderException {
        LunaKey baseKey = null;

        // Luna public keys are used as they are; any other key must first become a Luna key, since
        // only a token handle is kept.
        if (!(pubkey instanceof LunaPublicKey)) {
            if (pubkey instanceof RSAPublicKey) {
                RSAPublicKey rpk = (RSAPublicKey) pubkey;
                baseKey = new LunaPublicKeyRsa(rpk.getPublicExponent(), rpk.getModulus());
            } else if (pubkey instanceof DSAPublicKey) {
                DSAPublicKey dpk = (DSAPublicKey) pubkey;

                baseKey = new LunaPublicKeyDsa(dpk.getY(), dpk.getParams().getP(), dpk.getParams().getQ(), dpk.getParams().getG());
            } else if (pubkey instanceof X509Key) {
                // Any other X509Key is parsed from its SubjectPublicKeyInfo encoding, and the
                // parser chooses the key class.
                AsnSubjectPublicKeyInfo spki = new AsnSubjectPublicKeyInfo(((X509Key) pubkey).getEncoded());
                baseKey = spki.GetKey();
            } else
                throw new InvalidKeyException(new StringBuffer().
                        append("LunaSignature.InitVerify invalid public key type: ").
                        append(pubkey.getClass().getName()).toString());
        } else
            baseKey = (LunaKey) pubkey;

        mKeyHandle = baseKey.GetKeyHandle();
        mByteArray = new byte[0];
    }

    protected void engineInitSign(PrivateKey privatekey) throws InvalidKeyException, ProviderException {
        LunaKey baseKey = null;

        // Software RSA and DSA private keys are injected through InjectPrivateKey on every sign
        // init; other software key types, EC included, are rejected.
        if (!(privatekey instanceof LunaPrivateKey)) {
            if (privatekey instanceof RSAPrivateKey)
                baseKey = (LunaKey) LunaKey.InjectPrivateKey(privatekey);
            else if (privatekey instanceof DSAPrivateKey)
                baseKey = (LunaKey) LunaKey.InjectPrivateKey(privatekey);
            else
                throw new InvalidKeyException("LunaSignature.InitSign invalid private key type.");
        } else
            baseKey = (LunaKey) privatekey;

        mKeyHandle = baseKey.GetKeyHandle();
        mByteArray = new byte[0];
    }

    protected void engineUpdate(byte b) throws SignatureException {
        byte[] finput = new byte[1];

        finput[0] = b;

        engineUpdate(finput, 0, 1);
    }

    protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
        // Each call copies the whole buffer into a new array, so many small updates cost time that
        // grows with the square of the total size. Example: 3 buffered bytes plus an update of 2
        // give a 5-byte array with the old bytes first.
        byte[] newArray = new byte[len + mByteArray.length];

        if (mByteArray.length > 0) {
            System.arraycopy(mByteArray, 0, newArray, 0, mByteArray.length);
            System.arraycopy(input, offset, newArray, mByteArray.length, len);
        } else {
            System.arraycopy(input, offset, newArray, 0, len);
        }

        mByteArray = newArray;
    }

    protected byte[] engineSign() throws SignatureException, ProviderException {
        // 600 bytes leaves room above the 512-byte raw buffer for the subclass encoding; a longer
        // encoded signature fails with SignatureException, and the result is trimmed to the length
        // actually written.
        byte[] sigbytes = new byte[600]; // Add in a little overhead
        int len = engineSign(sigbytes, 0, sigbytes.length);

        byte[] newsig = new byte[len];
        System.arraycopy(sigbytes, 0, newsig, 0, len);
        return newsig;
    }

    protected int engineSign(byte[] sigBuf, int offset, int len)
        throws SignatureException, ProviderException {
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
        int rv = -1;
        byte[] sigbytes = new byte[512];
        LunaSession slot = null;
        int hSession = -1;

        // Each signature gets its own session, so Init, Update and Final all run on it and nothing
        // is left open between calls.
        slot = LunaSession.GetNewInstance();
        hSession = slot.GetSessionHandle();

        try {
            lunaAPI.SignInit(hSession, mMechType, this.mKeyHandle, params);
            lunaAPI.SignUpdate(hSession, mByteArray, 0, mByteArray.length);
            // rv is the number of bytes written into sigbytes, and only that prefix is encoded.
            rv = lunaAPI.SignFinal(hSession, sigbytes, 0, sigbytes.length);
            slot.Free();
        } catch (LunaCryptokiException lce) {
            lce.printStackTrace();
            // On failure the operation is ended through complete, which also clears the buffer,
            // before the session is freed and the same exception is rethrown.
            complete(slot);
            slot.Free();
            throw lce;
        } catch (RuntimeException re) {
            re.printStackTrace();
            complete(slot);
            slot.Free();
            throw re;
        }

        byte[] asnsig = EncodeSignature(sigbytes, 0, rv);

        // The caller's buffer is checked only against the encoded length; when it is too short the
        // data stays buffered.
        if (len < asnsig.length)
            throw new SignatureException("provided buffer too short");
        else
            System.arraycopy(asnsig, 0, sigBuf, offset, asnsig.length);

        mByteArray = new byte[0];
        return asnsig.length;
    }

    protected boolean engineVerify(byte[] signature)
        throws SignatureException, ProviderException {
        return engineVerify(signature, 0, signature.length);
    }

    protected boolean engineVerify(byte[] signature, int offset, int signatureLen)
        throws SignatureException, ProviderException {
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
        int rv = 0;

        // Decoding runs before any session is opened, so a malformed signature throws
        // SignatureException without touching the token and leaves the buffer as it was.
        byte[] decsig = DecodeSignature(signature, offset, signatureLen);

        int hSession = -1;

        LunaSession slot = null;
        slot = LunaSession.GetNewInstance();

        try {
            hSession = slot.GetSessionHandle();

            lunaAPI.VerifyInit(hSession, mMechType, mKeyHandle, params);
            lunaAPI.VerifyUpdate(hSession, mByteArray, 0, mByteArray.length);
            rv = lunaAPI.VerifyFinal(hSession, decsig, 0, decsig.length);
            slot.Free();
        } catch (LunaCryptokiException lce) {
            complete(slot);
            slot.Free();
            throw lce;
        } catch (RuntimeException re) {
            complete(slot);
            slot.Free();
            throw re;
        }

        mByteArray = new byte[0];
        // Only a return value of 1 counts as a valid signature; any other value yields false.
        if (rv == 1)
            return true;
        else
            return false;

    }

    /**
     * This method is overridden in the respective signature implementations.
     *
     * Generates a signature block from the parameters.
     */
    protected abstract byte[] EncodeSignature(byte[] sigValue, int signatureOffset, int signatureLen) throws SignatureException;

    /**
     * This method is overridden in the respective signature implementations.
     *
     * Takes the data from the blob and turns it into the
     * appropriate encoded form.
     */
    protected abstract byte[] DecodeSignature(byte[] signature, int signatureOffset, int signatureLen) throws SignatureException;

    /**
     * @param algorithmParameterSpec no sig params yet
     */
    protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
    }

    /**
     * @return the algorithm parameters, null unless set
     */
    protected AlgorithmParameters engineGetParameters() { return mAlgParams; }

    /**
     * @param s no sig params yet
     * @param o no sig params yet
     */
    protected void engineSetParameter(String s, Object o) throws InvalidParameterException { }

    /**
     * @param s no sig params yet
     * @return null
     */
    protected Object engineGetParameter(String s) throws InvalidParameterException {
        return null;
    }

}
