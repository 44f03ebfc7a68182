package com.bribeto.cryptox;

public class LunaCipherDES3Cbc extends LunaCipherAESCbc {
	public LunaCipherDES3Cbc() {
		super(307L, "CBC", "NoPadding", 8, false);
	}
}
