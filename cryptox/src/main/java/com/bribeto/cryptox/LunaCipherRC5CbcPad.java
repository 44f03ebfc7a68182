package com.bribeto.cryptox;

public class LunaCipherRC5CbcPad extends LunaCipherAESCbc {
	public LunaCipherRC5CbcPad() {
		super(821L, "CBC", "PKCS5Padding", 8, false);
	}
}
