package com.bribeto.cryptox;

public class LunaCipherDES3CbcPad extends LunaCipherAESCbc {
	public LunaCipherDES3CbcPad() {
		super(310L, "CBC", "PKCS5Padding", 8, false);
	}
}
