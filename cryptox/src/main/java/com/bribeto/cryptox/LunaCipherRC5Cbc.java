package com.bribeto.cryptox;

public class LunaCipherRC5Cbc extends LunaCipherAESCbc {
	public LunaCipherRC5Cbc() {
		super(818L, "CBC", "NoPadding", 8, false);
	}
}
