/*
 * Runs PKCS#11 functions for one slot through the wrapped module, building templates and
 * mechanisms from plain Java values. Templates are written as flat type and value lists, joined by
 * Cat and turned into CK_ATTRIBUTE arrays by T. The key templates start from PUBLIC, PRIVATE or
 * Secret, which all set CKA_TOKEN to false. Cipher output is copied into the caller's array by
 * Put. Sign and verify data collect in mSignData between a session's Init and Final calls, so Init
 * must come first on the same session handle. UnwrapKey falls back to decrypting a PKCS#8 private
 * key on the token when the token rejects the unwrap mechanism.
 */
package com.bribeto.crypto;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_RC2_CBC_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_RC5_CBC_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_RC5_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_RSA_PKCS_OAEP_PARAMS;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.interfaces.DHPrivateKey;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * The project's binding to the token: each call is carried out on the PKCS#11 library through
 * ipkcs11wrapper. Handles are held as int. A token error becomes a LunaCryptokiException.
 * Mechanism parameters come as a length byte followed by the bytes (the IV, where there is one).
 */
public class LunaAPI {

    /**
     * Object classes for CKA_CLASS; UnwrapKey chooses its template by comparing keyClass with
     * these.
     */
    public static final long CKO_PUBLIC_KEY = 2L;
    public static final long CKO_PRIVATE_KEY = 3L;
    public static final long CKO_SECRET_KEY = 4L;

    /**
     * Key types for CKA_KEY_TYPE. Derive treats the range CKK_DES to CKK_DES3 (0x13 to 0x15) as
     * fixed-length keys, so these three values must stay adjacent.
     */
    public static final long CKK_RSA = 0L;
    public static final long CKK_DSA = 1L;
    public static final long CKK_DH = 2L;
    public static final long CKK_ECDSA = 3L;
    public static final long CKK_GENERIC_SECRET = 0x10L;
    public static final long CKK_RC2 = 0x11L;
    public static final long CKK_RC4 = 0x12L;
    public static final long CKK_DES = 0x13L;
    public static final long CKK_DES2 = 0x14L;
    public static final long CKK_DES3 = 0x15L;
    public static final long CKK_RC5 = 0x19L;
    public static final long CKK_AES = 0x1FL;

    /**
     * GenerateSecretKey compares with CKM_DES3_KEY_GEN to leave out CKA_VALUE_LEN.
     */
    public static final long CKM_DES3_KEY_GEN = 0x131L;
    public static final long CKM_ECDSA = 0x1041L;

    /**
     * Holds the DER curve parameters of an EC key; GenerateECDsaKeyPair, StoreECDsaPublicKey and
     * PrivateKeyValues set it.
     */
    public static final long CKA_ECDSA_PARAMS = 0x180L;

    /** Named curves by index, DER-encoded OIDs: P-256, P-384, P-521. */
    public static final byte[][] ECDSA_CURVES = {
        { 6, 8, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 3, 1, 7 },
        { 6, 5, 0x2B, (byte) 0x81, 4, 0, 0x22 },
        { 6, 5, 0x2B, (byte) 0x81, 4, 0, 0x23 },
    };

    /**
     * Package-visible so the key classes can name them, e.g. LunaKeyRsa reads CKA_MODULUS and
     * LunaPublicKeyDsa writes CKA_VALUE, CKA_PRIME, CKA_SUBPRIME and CKA_BASE.
     */
    static final long CKA_CLASS = 0L, CKA_TOKEN = 1L, CKA_PRIVATE = 2L, CKA_LABEL = 3L, CKA_VALUE = 0x11L, CKA_ID = 0x102L,
        CKA_KEY_TYPE = 0x100L, CKA_SENSITIVE = 0x103L, CKA_ENCRYPT = 0x104L, CKA_DECRYPT = 0x105L,
        CKA_WRAP = 0x106L, CKA_UNWRAP = 0x107L, CKA_SIGN = 0x108L, CKA_VERIFY = 0x10AL, CKA_DERIVE = 0x10CL,
        CKA_MODULUS = 0x120L, CKA_PUBLIC_EXPONENT = 0x122L,
        CKA_PRIME = 0x130L, CKA_SUBPRIME = 0x131L, CKA_BASE = 0x132L, CKA_VALUE_LEN = 0x161L,
        CKA_EXTRACTABLE = 0x162L, CKA_EC_POINT = 0x181L;

    /**
     * Base template of public keys: a session object for verify, encrypt and wrap. It has no
     * CKA_CLASS, so each user appends the class and key type.
     */
    private static final Object[] PUBLIC = { CKA_TOKEN, false, CKA_VERIFY, true, CKA_ENCRYPT, true, CKA_WRAP, true };
    /**
     * Base template of private keys: a private, sensitive session object for sign, decrypt, unwrap
     * and derive; like PUBLIC it leaves CKA_CLASS to the caller.
     */
    private static final Object[] PRIVATE = { CKA_TOKEN, false, CKA_PRIVATE, true, CKA_SENSITIVE, true,
        CKA_SIGN, true, CKA_DECRYPT, true, CKA_UNWRAP, true, CKA_DERIVE, true };

    /**
     * Lets call catch PKCS11Exception for any wrapper call in one place.
     */
    interface Call<T> { T run() throws PKCS11Exception; }

    /**
     * Set once by LunaTokenManager; every session this object opens is on mSlot.
     */
    private final PKCS11 mP11;
    private final long mSlot;
    /** Data of sign/verify operations, per session, passed to the token in one part at the end. */
    private final Map<Integer, ByteArrayOutputStream> mSignData = new ConcurrentHashMap<>();

    /**
     * Only stores the module and slot; LunaTokenManager initializes the module and logs in before
     * use.
     */
    LunaAPI(PKCS11 p11, long slot) {
        mP11 = p11;
        mSlot = slot;
    }

    /**
     * Turns a PKCS11Exception into a LunaCryptokiException with the same CKR code. Other runtime
     * exceptions, such as a LunaException thrown inside c, pass through unchanged.
     */
    static <T> T call(Call<T> c) {
        try {
            return c.run();
        } catch (PKCS11Exception e) {
            throw new LunaCryptokiException(e.getErrorCode());
        }
    }

    /**
     * Each type must be a boxed long because of the Long cast; an odd last element is dropped by
     * the integer halving. Example: T(CKA_TOKEN, false, CKA_SIGN, true) gives two attributes.
     */
    private static CK_ATTRIBUTE[] T(Object... typeValue) {
        CK_ATTRIBUTE[] t = new CK_ATTRIBUTE[typeValue.length / 2];
        for (int i = 0; i < t.length; i++) {
            t[i] = new CK_ATTRIBUTE();
            t[i].type = (Long) typeValue[2 * i];
            t[i].pValue = typeValue[2 * i + 1];
        }
        return t;
    }

    /**
     * Returns a new array; neither input is changed, so the shared PUBLIC and PRIVATE templates
     * keep their contents.
     */
    private static Object[] Cat(Object[] a, Object... b) {
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Secret-key session object usable for every operation here; only CKA_EXTRACTABLE varies.
     * Callers append CKA_KEY_TYPE and either CKA_VALUE or CKA_VALUE_LEN.
     */
    private static Object[] Secret(boolean extractable) {
        return new Object[] { CKA_CLASS, CKO_SECRET_KEY, CKA_TOKEN, false, CKA_ENCRYPT, true, CKA_DECRYPT, true,
            CKA_SIGN, true, CKA_VERIFY, true, CKA_WRAP, true, CKA_UNWRAP, true, CKA_DERIVE, true,
            CKA_EXTRACTABLE, extractable };
    }

    /** CKA_VALUE_LEN for key types of variable length (not for the DES family). */
    private static Object[] Len(boolean fixed, int len) {
        // Example: Len(false, 16) gives { CKA_VALUE_LEN, 16L }, and Len(true, 24) adds nothing.
        return fixed ? new Object[0] : new Object[] { CKA_VALUE_LEN, (long) len };
    }

    /**
     * The Object parameter keeps calls from choosing the byte[] overload, which is why callers
     * write (Object) null or cast a value.
     */
    private static CK_MECHANISM Mech(long mech, Object param) {
        CK_MECHANISM m = new CK_MECHANISM();
        m.mechanism = mech;
        m.pParameter = param;
        return m;
    }

    /**
     * Only RC2, RC5 and OAEP without parameters get parameter structures; every other mechanism
     * takes the IV bytes itself, or null.
     */
    private static CK_MECHANISM Mech(long mech, byte[] params) {
        if (mech == PKCS11Constants.CKM_RSA_PKCS_OAEP && (params == null || params.length == 0)) {
            // OAEPWithSHA1AndMGF1Padding: the token needs these parameters spelled out
            CK_RSA_PKCS_OAEP_PARAMS oaep = new CK_RSA_PKCS_OAEP_PARAMS();
            oaep.hashAlg = PKCS11Constants.CKM_SHA_1;
            oaep.mgf = PKCS11Constants.CKG_MGF1_SHA1;
            oaep.source = PKCS11Constants.CKZ_DATA_SPECIFIED;
            return Mech(mech, oaep);
        }
        // Example: params {8, a, b, c, d, e, f, g, h} give the 8-byte IV a to h, and bytes after
        // it are ignored. The & 0xff reads length bytes above 127 as 128 to 255.
        byte[] iv = params == null || params.length == 0 ? null : Arrays.copyOfRange(params, 1, 1 + (params[0] & 0xff));
        // RC2 and RC5 take structures: RC2 with the effective bits of a 128-bit key (the JDK's
        // default for it), RC5 as RC5-32 with 12 rounds
        if (mech == PKCS11Constants.CKM_RC2_ECB)
            return Mech(mech, (Object) 128L);
        if (mech == PKCS11Constants.CKM_RC2_CBC || mech == PKCS11Constants.CKM_RC2_CBC_PAD) {
            CK_RC2_CBC_PARAMS rc2 = new CK_RC2_CBC_PARAMS();
            rc2.ulEffectiveBits = 128;
            rc2.iv = iv;
            return Mech(mech, rc2);
        }
        if (mech == PKCS11Constants.CKM_RC5_ECB) {
            CK_RC5_PARAMS rc5 = new CK_RC5_PARAMS();
            rc5.ulWordsize = 4;
            rc5.ulRounds = 12;
            return Mech(mech, rc5);
        }
        if (mech == PKCS11Constants.CKM_RC5_CBC || mech == PKCS11Constants.CKM_RC5_CBC_PAD) {
            CK_RC5_CBC_PARAMS rc5 = new CK_RC5_CBC_PARAMS();
            rc5.ulWordsize = 4;
            rc5.ulRounds = 12;
            rc5.pIv = iv;
            return Mech(mech, rc5);
        }
        // Example: CKM_AES_CBC with a 16-byte IV passes that array, and CKM_AES_ECB without params
        // passes null.
        return Mech(mech, (Object) iv);
    }

    /** Output that does not fit into out ends in CKR_BUFFER_TOO_SMALL. */
    private static int Put(byte[] r, byte[] out, int outOff) {
        // A null result counts as 0 bytes. Example: 16 bytes into an out of length 20 at outOff 8
        // leave room for only 12, so it throws, after the token call has already run.
        int n = r == null ? 0 : r.length;
        if (n > out.length - outOff)
            throw new LunaCryptokiException(PKCS11Constants.CKR_BUFFER_TOO_SMALL);
        if (n > 0)
            System.arraycopy(r, 0, out, outOff, n);
        return n;
    }

    /**
     * The wrapper calls take whole arrays, so the slice in[off, off + len) is copied out first.
     */
    private static byte[] Part(byte[] in, int off, int len) {
        return Arrays.copyOfRange(in, off, off + len);
    }

    // Sessions, objects and attributes

    int OpenSession() {
        // Opens a serial, read-write session without a notify callback; the login made through
        // LunaTokenManager's open session applies to it.
        return call(() -> (int) mP11.C_OpenSession(mSlot, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null));
    }

    int CreateObject(int hSession, Object... typeValue) {
        return call(() -> (int) mP11.C_CreateObject(hSession, T(typeValue), true));
    }

    int StorePublicKey(int hSession, long keyType, Object... typeValue) {
        // The order is PUBLIC, class, key type, then the caller's attributes, such as modulus and
        // exponent for RSA.
        return CreateObject(hSession, Cat(Cat(PUBLIC, CKA_CLASS, CKO_PUBLIC_KEY, CKA_KEY_TYPE, keyType), typeValue));
    }

    int StoreSecretKey(int hSession, long keyType, byte[] value, boolean extractable) {
        // CKA_VALUE fixes the key length here, so no CKA_VALUE_LEN is added.
        return CreateObject(hSession, Cat(Secret(extractable), CKA_KEY_TYPE, keyType, CKA_VALUE, value));
    }

    /**
     * The template lists the attributes to set differently in the copy.
     */
    int CopyObject(int hSession, int hObject, Object... typeValue) {
        return call(() -> (int) mP11.C_CopyObject(hSession, hObject, T(typeValue), true));
    }

    int[] FindObjects(int hSession, Object... typeValue) {
        return call(() -> {
            // One C_FindObjects call takes at most 100 handles. The finally block ends the search
            // even if C_FindObjects throws, so the session can start another search.
            mP11.C_FindObjectsInit(hSession, T(typeValue), true);
            try {
                return Arrays.stream(mP11.C_FindObjects(hSession, 100)).mapToInt(h -> (int) h).toArray();
            } finally {
                mP11.C_FindObjectsFinal(hSession);
            }
        });
    }

    Object GetAttribute(int hSession, long hObject, long type) {
        // A null value asks the wrapper to fetch the attribute; it stores the value in
        // t[0].pValue, which is returned.
        CK_ATTRIBUTE[] t = T(type, null);
        call(() -> { mP11.C_GetAttributeValue(hSession, hObject, t, true); return null; });
        return t[0].pValue;
    }

    public long GetSmallAttribute(int hSession, long hObject, long type) {
        Object v = GetAttribute(hSession, hObject, type);
        // Example: CKA_SENSITIVE true gives 1, and CKA_KEY_TYPE of an AES key gives 0x1F. A value
        // that is neither Boolean nor Number, such as a byte array, fails the cast.
        return v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : ((Number) v).longValue();
    }

    public void DeleteKey(int hSession, int hKey) {
        call(() -> { mP11.C_DestroyObject(hSession, hKey); return null; });
    }

    // Keys

    public int GenerateSecretKey(int hSession, int keySize, long mech, boolean extractable) {
        // DES, DES2 and DES3 keys have a fixed length, so keySize is left out for them; for other
        // keys it goes into CKA_VALUE_LEN unchanged.
        boolean des = mech == PKCS11Constants.CKM_DES_KEY_GEN || mech == PKCS11Constants.CKM_DES2_KEY_GEN || mech == CKM_DES3_KEY_GEN;
        CK_ATTRIBUTE[] t = T(Cat(Secret(extractable), Len(des, keySize)));
        return call(() -> (int) mP11.C_GenerateKey(hSession, Mech(mech, (Object) null), t, true));
    }

    /** @return public and private key handle */
    public int[] GenerateECDsaKeyPair(int hSession, byte[] curve) {
        // The public template is PUBLIC plus the curve, e.g. ECDSA_CURVES[0]; the private template
        // is PRIVATE alone. Neither template carries CKA_CLASS or CKA_KEY_TYPE.
        CK_ATTRIBUTE[] pub = T(Cat(PUBLIC, CKA_ECDSA_PARAMS, curve));
        long[] h = call(() -> mP11.C_GenerateKeyPair(hSession, Mech(PKCS11Constants.CKM_EC_KEY_PAIR_GEN, (Object) null), pub, T(PRIVATE), true));
        return new int[] { (int) h[0], (int) h[1] };
    }

    /** @param point the CKA_EC_POINT value (DER OCTET STRING of the point) */
    public int StoreECDsaPublicKey(int hSession, byte[] params, byte[] point) {
        return StorePublicKey(hSession, CKK_ECDSA, CKA_ECDSA_PARAMS, params, CKA_EC_POINT, point);
    }

    public int DeriveKeyDh(int hSession, int hPrivateKey, byte[] publicValue, long keyType, boolean extractable, int keyLen) {
        // CKM_DH_PKCS_DERIVE takes the other party's public value as its raw parameter.
        return Derive(hSession, hPrivateKey, Mech(PKCS11Constants.CKM_DH_PKCS_DERIVE, (Object) publicValue), keyType, extractable, keyLen);
    }

    public int DeriveKeyEcDh(int hSession, int hPrivateKey, byte[] publicData, byte[] sharedData, long keyType, boolean extractable, int keyLen) {
        CK_ECDH1_DERIVE_PARAMS p = new CK_ECDH1_DERIVE_PARAMS();
        // CKD_NULL applies no key derivation function to the shared secret.
        p.kdf = PKCS11Constants.CKD_NULL;
        p.pSharedData = sharedData;
        p.pPublicData = publicData;
        return Derive(hSession, hPrivateKey, Mech(PKCS11Constants.CKM_ECDH1_DERIVE, p), keyType, extractable, keyLen);
    }

    private int Derive(int hSession, int hKey, CK_MECHANISM m, long keyType, boolean extractable, int keyLen) {
        // Example: CKK_AES (0x1F) with keyLen 32 adds CKA_VALUE_LEN 32, while CKK_DES3 (0x15) adds
        // nothing.
        CK_ATTRIBUTE[] t = T(Cat(Cat(Secret(extractable), CKA_KEY_TYPE, keyType), Len(keyType >= CKK_DES && keyType <= CKK_DES3, keyLen)));
        return call(() -> (int) mP11.C_DeriveKey(hSession, m, hKey, t, true));
    }

    public byte[] WrapKey(int hSession, int hWrappingKey, long mech, byte[] params, int hKey) {
        // Returns hKey encrypted under hWrappingKey, using the mechanism built from params.
        return call(() -> mP11.C_WrapKey(hSession, Mech(mech, params), hWrappingKey, hKey, true));
    }

    /**
     * Unwraps a key on the token. SoftHSM2 has no unwrap with some mechanisms (CKM_DES3_CBC among
     * them); for a private key the wrapped PKCS#8 is then decrypted on the token and the key object
     * is made from its contents.
     */
    public int UnwrapKey(int hSession, int hUnwrappingKey, long mech, byte[] params, byte[] wrapped, long keyType, long keyClass) {
        // Read at each call; it only affects secret keys.
        boolean extractable = LunaTokenManager.getInstance().SecretKeysAreExtractable();
        // Private keys get PRIVATE and secret keys get Secret(extractable); any other class gets
        // PUBLIC with the class given.
        Object[] t = keyClass == CKO_PRIVATE_KEY ? Cat(PRIVATE, CKA_CLASS, keyClass, CKA_KEY_TYPE, keyType)
                : keyClass == CKO_SECRET_KEY ? Cat(Secret(extractable), CKA_KEY_TYPE, keyType)
                : Cat(PUBLIC, CKA_CLASS, keyClass, CKA_KEY_TYPE, keyType);
        // The wrapper is called directly, not through call, because the raw error code decides
        // whether to fall back.
        try {
            return (int) mP11.C_UnwrapKey(hSession, Mech(mech, params), hUnwrappingKey, wrapped, T(t), true);
        } catch (PKCS11Exception e) {
            // Only CKR_MECHANISM_INVALID for a private key leads to the fallback; any other error,
            // or any other key class, is thrown.
            if (e.getErrorCode() != PKCS11Constants.CKR_MECHANISM_INVALID || keyClass != CKO_PRIVATE_KEY)
                throw new LunaCryptokiException(e.getErrorCode());
        }
        // Decrypts with the same mechanism, parameters and key; the plaintext is the PKCS#8
        // encoding, possibly followed by padding.
        byte[] pkcs8 = call(() -> {
            mP11.C_DecryptInit(hSession, Mech(mech, params), hUnwrappingKey, true);
            return mP11.C_Decrypt(hSession, wrapped);
        });
        return CreateObject(hSession, Cat(Cat(PRIVATE, CKA_CLASS, keyClass, CKA_KEY_TYPE, keyType), PrivateKeyValues(pkcs8, keyType)));
    }

    /**
     * Parses the PKCS#8 key with the JDK KeyFactory for the key type and returns its fields as
     * attribute pairs for CreateObject.
     */
    private static Object[] PrivateKeyValues(byte[] pkcs8, long keyType) {
        try {
            // the DER structure ends before any padding
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(new ASN1InputStream(pkcs8).readObject());
            // Any key type other than RSA, DSA or DH is read as EC.
            String alg = keyType == CKK_RSA ? "RSA" : keyType == CKK_DSA ? "DSA" : keyType == CKK_DH ? "DH" : "EC";
            // info.getEncoded() re-encodes only the parsed structure, without any trailing bytes.
            PrivateKey k = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
            // An RSA key without CRT fields reaches the EC branch, fails the cast there and ends
            // in LunaException.
            if (k instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey r = (RSAPrivateCrtKey) k;
                return new Object[] { CKA_MODULUS, B(r.getModulus()), CKA_PUBLIC_EXPONENT, B(r.getPublicExponent()),
                    PKCS11Constants.CKA_PRIVATE_EXPONENT, B(r.getPrivateExponent()), PKCS11Constants.CKA_PRIME_1, B(r.getPrimeP()), PKCS11Constants.CKA_PRIME_2, B(r.getPrimeQ()),
                    PKCS11Constants.CKA_EXPONENT_1, B(r.getPrimeExponentP()), PKCS11Constants.CKA_EXPONENT_2, B(r.getPrimeExponentQ()), PKCS11Constants.CKA_COEFFICIENT, B(r.getCrtCoefficient()) };
            } else if (k instanceof DSAPrivateKey) {
                DSAPrivateKey d = (DSAPrivateKey) k;
                return new Object[] { CKA_PRIME, B(d.getParams().getP()), CKA_SUBPRIME, B(d.getParams().getQ()),
                    CKA_BASE, B(d.getParams().getG()), CKA_VALUE, B(d.getX()) };
            } else if (k instanceof DHPrivateKey) {
                DHPrivateKey d = (DHPrivateKey) k;
                return new Object[] { CKA_PRIME, B(d.getParams().getP()), CKA_BASE, B(d.getParams().getG()), CKA_VALUE, B(d.getX()) };
            }
            // CKA_ECDSA_PARAMS comes from the algorithm identifier's parameters, such as a
            // named-curve OID, and CKA_VALUE from the private value s.
            return new Object[] { CKA_ECDSA_PARAMS, info.getPrivateKeyAlgorithm().getParameters().toASN1Primitive().getEncoded(),
                CKA_VALUE, B(((ECPrivateKey) k).getS()) };
        } catch (Exception e) {
            // Parse, algorithm and cast failures all end here.
            throw new LunaException("UnwrapKey: bad PKCS#8 key: " + e);
        }
    }

    private static byte[] B(java.math.BigInteger i) { return LunaKey.BigIntegerToAttribute(i); }

    // Cipher: mode 1 encrypts, any other mode decrypts

    public void CipherInit(int mode, int hSession, long mech, int hKey, byte[] params) {
        // Mode 1 starts encryption; any other value, e.g. 2, starts decryption.
        call(() -> {
            if (mode == 1)
                mP11.C_EncryptInit(hSession, Mech(mech, params), hKey, true);
            else
                mP11.C_DecryptInit(hSession, Mech(mech, params), hKey, true);
            return null;
        });
    }

    public int Cipher(int mode, int hSession, byte[] in, int off, int len, byte[] out, int outOff) {
        byte[] data = Part(in, off, len);
        // Runs a single-part C_Encrypt or C_Decrypt over the whole slice and returns the number of
        // bytes written.
        return Put(call(() -> mode == 1 ? mP11.C_Encrypt(hSession, data) : mP11.C_Decrypt(hSession, data)), out, outOff);
    }

    public int CipherUpdate(int mode, int hSession, byte[] in, int off, int len, byte[] out, int outOff) {
        byte[] data = Part(in, off, len);
        // An update may return no output yet, e.g. CBC holding back a partial block; Put then
        // writes 0 bytes.
        return Put(call(() -> mode == 1 ? mP11.C_EncryptUpdate(hSession, data) : mP11.C_DecryptUpdate(hSession, data)), out, outOff);
    }

    public int CipherFinal(int mode, int hSession, byte[] out, int outOff) {
        // Writes the remaining output, such as a last padded block.
        return Put(call(() -> mode == 1 ? mP11.C_EncryptFinal(hSession) : mP11.C_DecryptFinal(hSession)), out, outOff);
    }

    // Sign and verify. The data is collected and handed over in one part when the operation ends:
    // SoftHSM2 signs and verifies with CKM_ECDSA in one part only.

    public void SignInit(int hSession, long mech, int hKey, byte[] params) {
        call(() -> { mP11.C_SignInit(hSession, Mech(mech, params), hKey, true); return null; });
        // The buffer is created only after the token accepted the init, and it replaces any buffer
        // left from earlier on the session.
        mSignData.put(hSession, new ByteArrayOutputStream());
    }

    public void SignUpdate(int hSession, byte[] data, int off, int len) {
        // Only buffers the data; nothing reaches the token until SignFinal.
        Data(hSession).write(data, off, len);
    }

    public int SignFinal(int hSession, byte[] sig, int off, int len) {
        byte[] data = Data(hSession).toByteArray();
        // The buffer is removed before the token call, so a failing call leaves no data behind for
        // the session's next operation.
        mSignData.remove(hSession);
        // SoftHSM2 refuses C_Sign with no data and leaves the operation open; C_SignFinal signs nothing
        return Put(call(() -> data.length == 0 ? mP11.C_SignFinal(hSession) : mP11.C_Sign(hSession, data)), sig, off);
    }

    public void VerifyInit(int hSession, long mech, int hKey, byte[] params) {
        call(() -> { mP11.C_VerifyInit(hSession, Mech(mech, params), hKey, true); return null; });
        // Replaces any leftover buffer, as SignInit does.
        mSignData.put(hSession, new ByteArrayOutputStream());
    }

    public void VerifyUpdate(int hSession, byte[] data, int off, int len) {
        // Verify shares the sign buffer, so a session can run only one sign or verify operation at
        // a time.
        SignUpdate(hSession, data, off, len);
    }

    /** @return 1 when the signature is valid, 0 when the token finds it invalid */
    public int VerifyFinal(int hSession, byte[] sig, int off, int len) {
        byte[] data = Data(hSession).toByteArray();
        // Removed before the token call, as in SignFinal.
        mSignData.remove(hSession);
        try {
            // All buffered data and the signature slice go to the token in one C_Verify call.
            mP11.C_Verify(hSession, data, Part(sig, off, len));
            return 1;
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID || e.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_LEN_RANGE)
                return 0;
            // Any other token error is thrown rather than reported as 0.
            throw new LunaCryptokiException(e.getErrorCode());
        }
    }

    private ByteArrayOutputStream Data(int hSession) {
        // An update without an Init gets an empty buffer instead of failing.
        return mSignData.computeIfAbsent(hSession, h -> new ByteArrayOutputStream());
    }
}
