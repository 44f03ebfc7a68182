package com.bribeto.cryptox;

public class LunaCipherPBEWithMD2AndDES extends LunaCipherAESEcb {
	public LunaCipherPBEWithMD2AndDES() {
		super(928L, "CBC", "PKCS5Padding", 8, false);
	}
}
