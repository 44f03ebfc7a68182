/*
 * Abstract SecretKeyFactorySpi base that keeps the PKCS#11 mechanism type each subclass passes in.
 */
package com.bribeto.cryptox;

import javax.crypto.SecretKeyFactorySpi;

public abstract class LunaSecretKeyFactory extends SecretKeyFactorySpi {
    protected long mMechType;

    protected LunaSecretKeyFactory(long mechType) {
        mMechType = mechType;
    }
}
