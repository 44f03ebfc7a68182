package com.bribeto.cryptox;

public class LunaCipherPBEWithMD5AndDES extends LunaCipherAESEcb {
	public LunaCipherPBEWithMD5AndDES() {
		super(929L, "CBC", "PKCS5Padding", 8, false);
	}
}
