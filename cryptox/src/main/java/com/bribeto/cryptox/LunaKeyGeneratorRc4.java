package com.bribeto.cryptox;

import javax.crypto.SecretKey;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaKeyGeneratorRc4 extends LunaKeyGeneratorSecret {

	public LunaKeyGeneratorRc4() {}

	public SecretKey engineGenerateKey() {

		// Passes this generator's key generation mechanism to the shared generation routine.
		return (super.engineGenerateKey(PKCS11Constants.CKM_RC4_KEY_GEN));
	}

}
