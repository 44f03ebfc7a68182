package com.bribeto.cryptox;

public class LunaCipherDESCbcPad extends LunaCipherAESCbc {
	public LunaCipherDESCbcPad() {
		super(293L, "CBC", "PKCS5Padding", 8, false);
	}
}
