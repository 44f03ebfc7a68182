package com.bribeto.cryptox;

import javax.crypto.SecretKey;

public class LunaKeyGeneratorRc4 extends LunaKeyGeneratorSecret {

	public LunaKeyGeneratorRc4() {}

	public SecretKey engineGenerateKey() {

		// Passes this generator's key type code to the shared generation routine.
		return (super.engineGenerateKey(272L));
	}

}
