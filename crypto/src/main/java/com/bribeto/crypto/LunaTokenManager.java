package com.bribeto.crypto;

import iaik.pkcs.pkcs11.wrapper.PKCS11;

import java.io.IOException;

import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11Module;

/**
 * Loads the PKCS#11 library, opens the configured token and logs in. Settings are read from a
 * system property or else from the environment variable of the upper-case name with '_' for '.':
 * luna.library (PKCS#11 library), luna.token (token label; first token when unset), luna.pin
 * (user PIN), luna.nonfips (0: FIPS-approved services only), luna.extractable (secret keys).
 */
public class LunaTokenManager {

    private static LunaTokenManager sInstance;

    private final LunaAPI mAPI;

    private LunaTokenManager() {
        String label = Setting("luna.token", null);
        String pin = Setting("luna.pin", null);
        try {
            PKCS11 p11 = PKCS11Module.getInstance(Setting("luna.library", "/usr/lib/softhsm/libsofthsm2.so")).getPKCS11Module();
            mAPI = LunaAPI.call(() -> {
                p11.C_Initialize(null, true);
                for (long slot : p11.C_GetSlotList(true)) {
                    if (label == null || new String(p11.C_GetTokenInfo(slot).label).trim().equals(label)) {
                        LunaAPI api = new LunaAPI(p11, slot);
                        // this session stays open, and with it the login of every session
                        int hSession = api.OpenSession();
                        if (pin != null)
                            p11.C_Login(hSession, PKCS11Constants.CKU_USER, pin.toCharArray(), true);
                        return api;
                    }
                }
                throw new LunaException("no token " + (label == null ? "present" : "labelled " + label));
            });
        } catch (IOException e) {
            throw new LunaException("cannot load the PKCS#11 library: " + e.getMessage());
        }
    }

    static String Setting(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null ? defaultValue : value;
    }

    public static synchronized LunaTokenManager getInstance() {
        if (sInstance == null)
            sInstance = new LunaTokenManager();
        return sInstance;
    }

    public LunaAPI GetLunaAPI() { return mAPI; }

    public boolean SecretKeysAreExtractable() { return Boolean.parseBoolean(Setting("luna.extractable", "true")); }

    /** SoftHSM2 has no FIPS policy: 0 allows FIPS-approved algorithms only, any other value all. */
    public long GetCurrentFIPSSetting() { return Long.parseLong(Setting("luna.nonfips", "1")); }
}
