package com.bribeto.cryptox;

public class LunaSecretKeyFactoryPBEWithMD5AndDES extends LunaSecretKeyFactoryPBE {
	public LunaSecretKeyFactoryPBEWithMD5AndDES() {
		super(929L);
	}
}
