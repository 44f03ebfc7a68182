package com.bribeto.cryptox;

public class LunaCipherAESCbcPad extends LunaCipherAESCbc {
	public LunaCipherAESCbcPad() {
		super(4229L, "CBC", "PKCS5Padding", 16, false);
	}
}
