package com.bribeto.crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.function.IntFunction;

/** An object on the token, known by its handle; a persistent object's alias is its label. */
public class LunaTokenObject {

    private int mHandle;

    public LunaTokenObject() {
        mHandle = -1;
    }

    public LunaTokenObject(int handle) {
        mHandle = handle;
    }

    private static <T> T InSession(IntFunction<T> f) {
        LunaSession session = LunaSession.GetNewInstance();
        try {
            return f.apply(session.GetSessionHandle());
        } finally {
            session.Free();
        }
    }

    private static LunaAPI API() { return LunaTokenManager.getInstance().GetLunaAPI(); }

    private Object Attribute(long type) { return InSession(h -> API().GetAttribute(h, mHandle, type)); }

    public int GetHandle() { return mHandle; }

    public long[] GetClassAndType() {
        return InSession(h -> new long[] { API().GetSmallAttribute(h, mHandle, LunaAPI.CKA_CLASS),
            API().GetSmallAttribute(h, mHandle, LunaAPI.CKA_KEY_TYPE) });
    }

    public byte[] GetLargeAttribute(long type) { return (byte[]) Attribute(type); }

    /** SHA-1 of the key material that can be read: RSA modulus, EC point, else the value. */
    public byte[] GetFingerprint() {
        long type = GetClassAndType()[1];
        try {
            return MessageDigest.getInstance("SHA-1").digest(GetLargeAttribute(type == LunaAPI.CKK_RSA ? LunaAPI.CKA_MODULUS
                    : type == LunaAPI.CKK_ECDSA ? LunaAPI.CKA_EC_POINT : LunaAPI.CKA_VALUE));
        } catch (NoSuchAlgorithmException e) {
            throw new LunaException(e.getMessage());
        }
    }

    /**
     * Stores the object on the token under the alias: a token copy labelled with the alias takes
     * the place of the session object. Its CKA_ID holds the time in milliseconds as text (the
     * PKCS#11 binding cannot read CKA_START_DATE back).
     */
    public void MakePersistent(String alias) {
        byte[] now = Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII);
        mHandle = InSession(h -> {
            int copy = API().CopyObject(h, mHandle, LunaAPI.CKA_TOKEN, true, LunaAPI.CKA_LABEL, alias.toCharArray(), LunaAPI.CKA_ID, now);
            API().DeleteKey(h, mHandle);
            return copy;
        });
    }

    public boolean IsObjectPersistent() {
        return InSession(h -> API().GetSmallAttribute(h, mHandle, LunaAPI.CKA_TOKEN)) != 0;
    }

    public Date GetDateMadePersistent() {
        return IsObjectPersistent() ? new Date(Long.parseLong(new String(GetLargeAttribute(LunaAPI.CKA_ID), StandardCharsets.US_ASCII))) : null;
    }

    public String GetAlias() {
        if (!IsObjectPersistent())
            return null;
        Object label = Attribute(LunaAPI.CKA_LABEL);
        return label instanceof char[] ? new String((char[]) label) : new String((byte[]) label, StandardCharsets.UTF_8);
    }

    /** @return the token object with that alias, or null when there is none */
    public static LunaTokenObject LocateObjectByAlias(String alias) throws KeyStoreException {
        int[] found = InSession(h -> API().FindObjects(h, LunaAPI.CKA_TOKEN, true, LunaAPI.CKA_LABEL, alias.toCharArray()));
        if (found.length > 1)
            throw new KeyStoreException("alias " + alias + " names " + found.length + " objects");
        return found.length == 0 ? null : new LunaTokenObject(found[0]);
    }

    public void DestroyObject() {
        InSession(h -> { API().DeleteKey(h, mHandle); return null; });
        mHandle = -1;
    }

    /** Nothing to take back: session objects stay until destroyed, as sessions are never closed. */
    public static void UnTrash(int handle) {
    }
}
