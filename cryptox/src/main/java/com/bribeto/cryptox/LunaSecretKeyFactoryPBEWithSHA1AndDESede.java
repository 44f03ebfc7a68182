package com.bribeto.cryptox;

public class LunaSecretKeyFactoryPBEWithSHA1AndDESede extends LunaSecretKeyFactoryPBE {
	public LunaSecretKeyFactoryPBEWithSHA1AndDESede() {
		super(936L);
	}
}
