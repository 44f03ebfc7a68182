package com.bribeto.cryptox;

import javax.crypto.SecretKey;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaKeyGeneratorRc2 extends LunaKeyGeneratorSecret {

	public LunaKeyGeneratorRc2() {}

	public SecretKey engineGenerateKey() {

		// Passes this generator's key generation mechanism to the shared generation routine.
		return (super.engineGenerateKey(PKCS11Constants.CKM_RC2_KEY_GEN));
	}

}
