package com.bribeto.cryptox;

import javax.crypto.SecretKey;

public class LunaKeyGeneratorRc2 extends LunaKeyGeneratorSecret {

	public LunaKeyGeneratorRc2() {}

	public SecretKey engineGenerateKey() {

		// Passes this generator's key type code to the shared generation routine.
		return (super.engineGenerateKey(256L));
	}

}
