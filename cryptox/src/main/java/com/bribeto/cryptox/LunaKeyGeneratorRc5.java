package com.bribeto.cryptox;

import javax.crypto.SecretKey;

public class LunaKeyGeneratorRc5 extends LunaKeyGeneratorSecret {

	public LunaKeyGeneratorRc5() {}

	public SecretKey engineGenerateKey() {

		// Passes this generator's key type code to the shared generation routine.
		return (super.engineGenerateKey(816L));
	}

}
