package com.bribeto.cryptox;

public class LunaCipherPBEWithSHA1AndDESede extends LunaCipherAESEcb {
	public LunaCipherPBEWithSHA1AndDESede() {
		super(936L, "CBC", "PKCS5Padding", 8, false);
	}
}
