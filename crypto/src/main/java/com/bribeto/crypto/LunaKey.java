/*
 * Wraps one PKCS#11 object on the Luna token as a java.security.Key, keeping a LunaTokenObject for
 * the handle and caching the object class and key type read from the token when it is built.
 * Subclasses such as the EC key classes reuse these constructors, and the two static locators pick
 * a subclass from the class and type read back from the token. Encoding, equality and hashing all
 * derive from the handle alone. Static helpers convert between BigInteger and unsigned attribute
 * bytes and map algorithm names to key types. InjectPrivateKey imports a software PKCS#8 private
 * key by encrypting it on the token under a temporary 3DES key and unwrapping it there.
 */
package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.interfaces.DHPrivateKey;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaKey implements Key {

    static final long serialVersionUID = 0;

    protected LunaTokenObject mObject;
    /**
     * Hold the PKCS#11 CKO_ class and CKK_ type values, or -1 when the no-argument constructor
     * left them unread; getAlgorithm and toString depend on them.
     */
    protected long mKeyClass;
    protected long mKeyType;

    /**
     * Leaves class and type at -1; subclasses that must create the token object first, such as the
     * EC public key built from a point, call Initialize afterwards.
     */
    public LunaKey() {
        mObject = new LunaTokenObject();
        mKeyClass = -1;
        mKeyType = -1;
    }

    protected void finalize() throws Throwable {
        try {
            mObject = null;
        } finally {
            super.finalize();
        }
    }

    /**
     * GetClassAndType returns the object class at index 0 and the key type at index 1; the
     * locators below rely on the same order.
     */
    public LunaKey(int hKey) {
        mObject = new LunaTokenObject(hKey);
        long[] aClassAndType = mObject.GetClassAndType();
        mKeyClass = aClassAndType[0];
        mKeyType = aClassAndType[1];
    }

    /**
     * Keeps the given token object itself, so it is shared with the caller.
     */
    public LunaKey(LunaTokenObject key) {
        mObject = key;
        long[] aClassAndType = mObject.GetClassAndType();
        mKeyClass = aClassAndType[0];
        mKeyType = aClassAndType[1];
    }

    /**
     * Same steps as the int constructor, for subclass constructors that must run token calls
     * before a handle exists; it replaces the object the no-argument constructor created.
     */
    protected void Initialize(int hKey) {
        mObject = new LunaTokenObject(hKey);
        long[] aClassAndType = mObject.GetClassAndType();
        mKeyClass = aClassAndType[0];
        mKeyType = aClassAndType[1];
    }

    // Access

    /**
     * Gets the handle of the object within the token.
     *
     * @return handle of the object within the token
     */
    public int GetKeyHandle() {
        // A handle of -1 marks an unusable object, so callers such as LunaSignature's init methods
        // get a LunaException instead of passing -1 to the token.
        if (mObject.GetHandle() != -1)
            return mObject.GetHandle();
        else
            throw new LunaException("Key invalid: uninitialized.");
    }

    /**
     * Gets the fingerprint for the key.
     *
     * @return fingerprint for the key
     */
    public byte[] GetFingerprint() { return mObject.GetFingerprint(); }

    /**
     * CKO_PUBLIC_KEY, CKO_PRIVATE_KEY, CKO_SECRET_KEY
     *
     * @return object class
     */
    public long GetKeyClass() {
        return mKeyClass;
    }

    /**
     * Gets a string representation of the object.
     *
     * @return string representation of the object
     */
    public String toString() { return "LunaKey: handle=" + mObject.GetHandle() + ", class=" + mKeyClass + ", type=" + mKeyType; }

    // Persistence

    /**
     * Causes the token object to be stored in the token and accessible to all of the
     * applications connected to the token.
     *
     * @param alias the alias under which the object can be found within the token.
     */
    public void MakePersistent(String alias) { mObject.MakePersistent(alias); }

    /**
     * Gets the date the token object was made persistent.
     *
     * @return Date when object was made persistent (saved to non-volatile storage in the token)
     *         or null if the object has not been made persistent.
     */
    public Date GetDateMadePersistent() { return mObject.GetDateMadePersistent(); }

    public static LunaKey LocateKeyByAlias(String alias) {
        LunaTokenObject obj;

        // A KeyStoreException from the lookup is swallowed and ends as null, the same result as a
        // missing alias or an unmapped class or type, so callers cannot tell these cases apart.
        try {
            obj = LunaTokenObject.LocateObjectByAlias(alias);
        } catch (KeyStoreException kse) {
            obj = null;
        }

        if (obj != null) {
            long[] aClassType = obj.GetClassAndType();
            long oClass = aClassType[0];
            long oType = aClassType[1];

            // Secret keys of every type become LunaSecretKey; private and public keys map by type
            // to the RSA, DSA, EC or DH classes, and any other type or class returns null.
            if (oClass == LunaAPI.CKO_SECRET_KEY)
                return new LunaSecretKey(obj);
            else if (oClass == LunaAPI.CKO_PRIVATE_KEY)
                if (oType == LunaAPI.CKK_RSA)
                    return new LunaPrivateKeyRsa(obj);
                else if (oType == LunaAPI.CKK_DSA)
                    return new LunaPrivateKeyDsa(obj);
                else if (oType == LunaAPI.CKK_ECDSA)
                    return new LunaPrivateKeyECDsa14(obj);
                else if (oType == LunaAPI.CKK_DH)
                    return new LunaPrivateKeyDh(obj);
                else
                    return null;
            else if (oClass == LunaAPI.CKO_PUBLIC_KEY)
                if (oType == LunaAPI.CKK_RSA)
                    return new com.bribeto.crypto.LunaPublicKeyRsa(obj);
                else if (oType == LunaAPI.CKK_ECDSA)
                    return new com.bribeto.crypto.LunaPublicKeyECDsa14(obj);
                else if (oType == LunaAPI.CKK_DSA)
                    return new LunaPublicKeyDsa(obj);
                else if (oType == LunaAPI.CKK_DH)
                    return new LunaPublicKeyDh(obj);
                else
                    return null;
        }
        return null;
    }

    /**
     * Same mapping as LocateKeyByAlias, but the token object is built straight from the handle
     * with no lookup, so null comes only from an unmapped class or type.
     */
    public static LunaKey LocateKeyByHandle(int handle) {
        LunaTokenObject obj = new LunaTokenObject(handle);

        if (obj != null) {
            long[] aClassType = obj.GetClassAndType();
            long oClass = aClassType[0];
            long oType = aClassType[1];

            if (oClass == LunaAPI.CKO_SECRET_KEY)
                return new LunaSecretKey(obj);
            else if (oClass == LunaAPI.CKO_PRIVATE_KEY)
                if (oType == LunaAPI.CKK_RSA)
                    return new LunaPrivateKeyRsa(obj);
                else if (oType == LunaAPI.CKK_DSA)
                    return new LunaPrivateKeyDsa(obj);
                else if (oType == LunaAPI.CKK_ECDSA)
                    return new com.bribeto.crypto.LunaPrivateKeyECDsa14(obj);
                else if (oType == LunaAPI.CKK_DH)
                    return new LunaPrivateKeyDh(obj);
                else
                    return null;
            else if (oClass == LunaAPI.CKO_PUBLIC_KEY)
                if (oType == LunaAPI.CKK_RSA)
                    return new com.bribeto.crypto.LunaPublicKeyRsa(obj);
                else if (oType == LunaAPI.CKK_DSA)
                    return new LunaPublicKeyDsa(obj);
                else if (oType == LunaAPI.CKK_ECDSA)
                    return new com.bribeto.crypto.LunaPublicKeyECDsa14(obj);
                else if (oType == LunaAPI.CKK_DH)
                    return new LunaPublicKeyDh(obj);
                else
                    return null;
        }
        return null;
    }

    // Destruction

    /**
     * Deletes the key object from the token by destroying the token object.
     */
    public void DestroyKey() {
        mObject.DestroyObject();
    }

    // Key interface

    /**
     * Gets the standard algorithm name for this key, for
     * example "RSA".
     *
     * @return the name of the algorithm associated with this key.
     */
    public String getAlgorithm ()
    {
        // DES2 and DES3 keys both report DESede; any type not listed gives Unknown.
        if (mKeyType == LunaAPI.CKK_RSA)
            return "RSA";
        else if (mKeyType == LunaAPI.CKK_DSA)
            return "DSA";
        else if (mKeyType == LunaAPI.CKK_ECDSA)
            return "ECDSA";
        else if (mKeyType == LunaAPI.CKK_DH)
            return "DiffieHellman";
        else if (mKeyType == LunaAPI.CKK_DES)
            return "DES";
        else if (mKeyType == LunaAPI.CKK_DES2 || mKeyType == LunaAPI.CKK_DES3)
            return "DESede";
        else if (mKeyType == LunaAPI.CKK_RC2)
            return "RC2";
        else if (mKeyType == LunaAPI.CKK_RC4)
            return "RC4";
        else if (mKeyType == LunaAPI.CKK_RC5)
            return "RC5";
        else if (mKeyType == LunaAPI.CKK_AES)
            return "AES";
        else if (mKeyType == PKCS11Constants.CKK_ARIA)
            return "ARIA";
        else if (mKeyType == LunaAPI.CKK_GENERIC_SECRET )
            return "GenericSecret";

        return "Unknown";
    }

    /**
     * Case-insensitive inverse of getAlgorithm with extra aliases: dh maps to CKK_DH, des2 to
     * CKK_DES2, and the HMAC names to CKK_GENERIC_SECRET. DESede maps to CKK_DES3, so a DES2 key's
     * reported name comes back as CKK_DES3; GenericSecret, Unknown and any other name throw
     * ProviderException, and a null name throws NullPointerException.
     */
    public static long GetKeyType(String algorithm) throws ProviderException {
        if (algorithm.compareToIgnoreCase("rsa") == 0)
            return LunaAPI.CKK_RSA;
        else if (algorithm.compareToIgnoreCase("dsa") == 0)
            return LunaAPI.CKK_DSA;
        else if (algorithm.compareToIgnoreCase("ecdsa") == 0)
            return LunaAPI.CKK_ECDSA;
        else if (algorithm.compareToIgnoreCase("diffieHellman") == 0 || algorithm.compareToIgnoreCase("dh") == 0)
            return LunaAPI.CKK_DH;
        else if (algorithm.compareToIgnoreCase("des") == 0)
            return LunaAPI.CKK_DES;
        else if (algorithm.compareToIgnoreCase("des2") == 0)
            return LunaAPI.CKK_DES2;
        else if (algorithm.compareToIgnoreCase("desede") == 0)
            return LunaAPI.CKK_DES3;
        else if (algorithm.compareToIgnoreCase("rc2") == 0)
            return LunaAPI.CKK_RC2;
        else if (algorithm.compareToIgnoreCase("rc4") == 0)
            return LunaAPI.CKK_RC4;
        else if (algorithm.compareToIgnoreCase("rc5") == 0)
            return LunaAPI.CKK_RC5;
        else if (algorithm.compareToIgnoreCase("aes") == 0)
            return LunaAPI.CKK_AES;
        else if (algorithm.compareToIgnoreCase("aria") == 0)
            return PKCS11Constants.CKK_ARIA;
        else if (algorithm.compareToIgnoreCase("hmacSha1") == 0)
            return LunaAPI.CKK_GENERIC_SECRET;
        else if (algorithm.compareToIgnoreCase("hmacMd5") == 0)
            return LunaAPI.CKK_GENERIC_SECRET;
        else if (algorithm.compareToIgnoreCase("hmacSha256") == 0 || algorithm.compareToIgnoreCase("hmacSha384") == 0
                || algorithm.compareToIgnoreCase("hmacSha512") == 0)
            return LunaAPI.CKK_GENERIC_SECRET;
        else
            throw new ProviderException("key algorithm '" + algorithm + "' unknown.");
    }

    /**
     * Returns the name of the encoding format for this key.
     *
     * @return the name of the encoding format, as a string.
     */
    public String getFormat () { return "proprietary"; }

    /**
     * Returns the encoded form of this key: a blob of at least 8 bytes holding the
     * token handle as text, starting at offset 4.
     *
     * @return the encoded key.
     */
    public byte[] getEncoded () {
        // Layout is four zero bytes, then the handle's decimal digits, zero-filled up to at least
        // 8 bytes: handle 42 gives 0,0,0,0,'4','2',0,0 and handle 123456 gives ten bytes with no
        // fill.
        byte[] baHandle = Integer.toString(mObject.GetHandle()).getBytes();
        byte[] baBlob = new byte[ Math.max(8, 4 + baHandle.length) ];

        for (int i = 0; i < baBlob.length; i++) baBlob[i] = 0;
        System.arraycopy(baHandle, 0, baBlob, 4, baHandle.length);

        return baBlob;
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (other instanceof Key) {
            Key otherKey = (Key) other;

            // The encodings hold only the handle, so two wrappers of the same token object are
            // equal, and any Key whose encoding has the same bytes also matches;
            // MessageDigest.isEqual compares in constant time.
            return MessageDigest.isEqual(getEncoded(), otherKey.getEncoded());
        }

        return false;
    }

    public int hashCode() {
        // Uses the same bytes as equals, so equal keys hash alike.
        return Arrays.hashCode(getEncoded());
    }

    /**
     * Retrieves the alias under which object is stored
     * within the HSM.
     *
     * @return Alias by which this object is known
     *         within the HSM, or null if it is not persistent.
     */
    public String GetAlias() { return mObject.GetAlias(); }

    public boolean IsKeyPersistent() { return mObject.IsObjectPersistent(); }



    //******************************************************************
    //* Attribute Conversion Utilities
    //******************************************************************
    public static byte[] BigIntegerToAttribute(BigInteger bi) {
        // Strips the leading zero bytes toByteArray adds for the sign, leaving the unsigned
        // big-endian value; the loop stops at the last byte, so zero stays a single 00. Example:
        // 255 encodes as 00 FF and returns FF. Negative values start with a nonzero byte and pass
        // through unchanged.
        byte[] byteArray = bi.toByteArray();
        int firstElement;

        for (firstElement = 0; (byteArray[firstElement] == 0) && (byteArray.length > firstElement + 1); firstElement++) ;

        if (firstElement == 0)
            return byteArray;

        byte[] dest = new byte[byteArray.length - firstElement];

        System.arraycopy(byteArray, firstElement, dest, 0, byteArray.length - firstElement);

        return dest;
    }

    public static BigInteger AttributeToBigInteger(byte[] byteArray) {
        // Reads the bytes as unsigned: when the top bit is set a zero byte is prepended so
        // BigInteger does not treat the value as negative, e.g. FF gives 255 rather than -1. An
        // empty array throws ArrayIndexOutOfBoundsException here.
        if (byteArray[0] < 0) {
            byte[] dest = new byte[byteArray.length + 1];

            dest[0] = 0;
            System.arraycopy(byteArray, 0, dest, 1, byteArray.length);
            return new BigInteger(dest);
        }
        else {
            return new BigInteger(byteArray);
        }
    }

    /**
     * Inserts a PKCS#8 private key into the HSM without a public key by
     * encrypting it under a temporary 3DES key and unwrapping it on the token.
     *
     * @param privatekey the key to inject.
     * @return the injected key.
     */
    public static PrivateKey InjectPrivateKey(PrivateKey privatekey) throws InvalidKeyException, ProviderException {
        if (privatekey.getFormat().equalsIgnoreCase("PKCS#8") || privatekey.getFormat().equalsIgnoreCase("PKCS8")) {
            LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
            // The DER PKCS#8 encoding is what gets padded, encrypted and unwrapped; the token
            // learns the key type from the algorithm name through GetKeyType.
            byte[] abKey = privatekey.getEncoded();
            byte[] key;
            // The same IV array is used for the encryption and the unwrap, so the token can
            // decrypt what is encrypted here.
            byte[] iv = new byte[] {8, 49, 50, 51, 52, 53, 54, 55, 56};
            int retry = 0;

            // Generate a wrapping key, retrying on failure
            int wrapkey = -1;
            // Each attempt uses a fresh session that is freed before the next; device-error and
            // invalid-session failures are retried silently, while other Cryptoki errors are
            // printed and retried. The counter advances both at the top of the loop and in its
            // condition, and the check after the loop tests it against the same limit.
            do {
                retry++;
                LunaSession slot = LunaSession.GetNewInstance();
                try {
                    // CKM_DES3_KEY_GEN with 24 bytes makes a three-key 3DES key; whether it is
                    // extractable follows the token manager's setting for secret keys.
                    wrapkey =  lunaAPI.GenerateSecretKey(slot.GetSessionHandle(),
                            24, LunaAPI.CKM_DES3_KEY_GEN,
                            com.bribeto.crypto.LunaTokenManager.getInstance().
                                    SecretKeysAreExtractable());
                } catch (LunaCryptokiException lce) {
                    if (lce.GetCKRValue() != PKCS11Constants.CKR_DEVICE_ERROR && lce.GetCKRValue() != PKCS11Constants.CKR_SESSION_HANDLE_INVALID)
                        lce.printStackTrace();
                }
                slot.Free();
            } while (retry++ < 1000 && wrapkey == -1);

            if (retry++ >= 1000)
                throw new InvalidKeyException("InjectPrivateKey.Unable to generate wrapping key.");

            // Always wrap to 8 byte boundary with padding
            key = new byte[((abKey.length + 8) & (~0x7))];
            // Rounding length plus 8 down to a multiple of 8 always adds 1 to 8 bytes: a 1217-byte
            // key becomes 1224 with seven pad bytes of value 7, and a 1216-byte key becomes 1224
            // with eight pad bytes of value 8.
            System.arraycopy(abKey, 0, key, 0, abKey.length);

            /* PKCS#7 padding */
            byte num = (byte) (key.length - abKey.length);
            for (int i=0; i<num; i++)
                key[abKey.length+i] = num;

            // CKM_DES3_CBC adds no padding of its own, so the ciphertext is exactly as long as the
            // padded input.
            byte[] keyenc = new byte[key.length];
            retry = 0;
            boolean success = false;

            do {
                retry++;
                LunaSession slot = LunaSession.GetNewInstance();
                try {
                    // Init and Cipher share one session per attempt; a failure in either one
                    // restarts both on a new session.
                    lunaAPI.CipherInit(1, slot.GetSessionHandle(), PKCS11Constants.CKM_DES3_CBC, wrapkey, iv);
                    lunaAPI.Cipher(1, slot.GetSessionHandle(), key, 0, key.length, keyenc, 0);
                    success = true;
                } catch (LunaCryptokiException lce) {
                    if (lce.GetCKRValue() != PKCS11Constants.CKR_DEVICE_ERROR && lce.GetCKRValue() != PKCS11Constants.CKR_SESSION_HANDLE_INVALID)
                        lce.printStackTrace();
                }
                slot.Free();
            } while (retry++ < 1000 && !success);

            if (retry++ >= 1000)
                throw new InvalidKeyException("InjectPrivateKey.Unable to encrypt key.");

            int pk = -1;
            retry = 0;
            // The finally block deletes the temporary 3DES key whether the unwrap loop succeeds or
            // throws, including a ProviderException from GetKeyType for an unknown algorithm name.
            try {
                do {
                    retry++;
                    LunaSession slot = LunaSession.GetNewInstance();
                    try {
                        // pk stays -1 until an unwrap succeeds; the new token object has the
                        // private-key class and the type mapped from the software key's algorithm.
                        pk = lunaAPI.UnwrapKey(  slot.GetSessionHandle(),
                                wrapkey,
                                PKCS11Constants.CKM_DES3_CBC,
                                iv,
                                keyenc,
                                GetKeyType(privatekey.getAlgorithm()),
                                LunaAPI.CKO_PRIVATE_KEY);
                    } catch (LunaCryptokiException lce) {
                        if (lce.GetCKRValue() != PKCS11Constants.CKR_DEVICE_ERROR && lce.GetCKRValue() != PKCS11Constants.CKR_SESSION_HANDLE_INVALID)
                            lce.printStackTrace();
                    } finally {
                        slot.Free();
                    }

                } while (retry++ < 1000 && pk == -1);

                if (retry++ >= 1000)
                    throw new InvalidKeyException("InjectPrivateKey.Unable to unwrap key.");
            } finally {
                // Delete the 3DES key we just used from the HSM
                if (wrapkey > -1){
                    LunaSession slot = LunaSession.GetNewInstance();
                    lunaAPI.DeleteKey(slot.GetSessionHandle(), wrapkey);
                    slot.Free();
                }
            }

            PrivateKey baseKey;

            // The wrapper class is chosen from the Java interface of the input, not from the
            // token; inputs that are not RSA, DSA or DH throw only after the unwrap has created
            // the token object.
            if (privatekey instanceof RSAPrivateKey)
                baseKey = new LunaPrivateKeyRsa(pk);
            else if (privatekey instanceof DSAPrivateKey)
                baseKey = new LunaPrivateKeyDsa(pk);
            else if ( privatekey instanceof DHPrivateKey)
                baseKey = new LunaPrivateKeyDh(pk);
            else
                throw new InvalidKeyException("LunaSignature.InjectPrivateKey invalid private key type.");

            return baseKey;
        } else {
            throw new InvalidKeyException("InjectPrivateKey.Unsupported format");
        }
    }
}
