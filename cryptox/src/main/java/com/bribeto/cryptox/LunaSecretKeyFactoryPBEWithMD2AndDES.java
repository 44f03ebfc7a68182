package com.bribeto.cryptox;

public class LunaSecretKeyFactoryPBEWithMD2AndDES extends LunaSecretKeyFactoryPBE {
	public LunaSecretKeyFactoryPBEWithMD2AndDES() {
		super(928L);
	}
}
