package com.bribeto.cryptox;

public class LunaCipherARIACbcPad extends LunaCipherAESCbc {
	public LunaCipherARIACbcPad() {
		super(1381L, "CBC", "PKCS5Padding", 16, false);
	}
}
