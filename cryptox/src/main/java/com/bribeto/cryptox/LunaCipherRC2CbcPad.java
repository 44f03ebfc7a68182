package com.bribeto.cryptox;

public class LunaCipherRC2CbcPad extends LunaCipherAESCbc {
	public LunaCipherRC2CbcPad() {
		super(261L, "CBC", "PKCS5Padding", 8, false);
	}
}
