package com.bribeto.cryptox;

public class LunaCipherRC2Cbc extends LunaCipherAESCbc {
	public LunaCipherRC2Cbc() {
		super(258L, "CBC", "NoPadding", 8, false);
	}
}
