package com.bribeto.cryptox;

public class LunaCipherDESCbc extends LunaCipherAESCbc {
	public LunaCipherDESCbc() {
		super(290L, "CBC", "NoPadding", 8, false);
	}
}
