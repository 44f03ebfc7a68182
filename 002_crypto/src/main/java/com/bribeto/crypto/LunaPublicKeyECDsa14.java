package com.bribeto.crypto;

import java.security.PublicKey;

public class LunaPublicKeyECDsa14 extends LunaKey implements LunaPublicKey, PublicKey {

    public LunaPublicKeyECDsa14(int hKey) {
        super(hKey);
    }

    public LunaPublicKeyECDsa14(LunaTokenObject key) {
        super(key);
    }

    public LunaPublicKeyECDsa14(byte[] ebArray, byte[] obArray) {
        LunaSession slot = LunaSession.GetNewInstance();
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

        Initialize(lunaAPI.StoreECDsaPublicKey(slot.GetSessionHandle(), obArray, ebArray));
        slot.Free();
    }

    public byte[] getParams() {
        return mObject.GetLargeAttribute(LunaAPI.CKA_ECDSA_PARAMS);
    }

    public byte[] getP() {
        return mObject.GetLargeAttribute(385L);
    }
}
