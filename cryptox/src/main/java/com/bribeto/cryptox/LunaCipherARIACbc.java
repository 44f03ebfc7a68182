package com.bribeto.cryptox;

public class LunaCipherARIACbc extends LunaCipherAESCbc {
	public LunaCipherARIACbc() {
		super(1378L, "CBC", "NoPadding", 16, false);
	}
}
