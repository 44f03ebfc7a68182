package com.bribeto.cryptox;

public class LunaCipherRC4 extends LunaCipherAESEcb {
	public LunaCipherRC4() {
		super(273L, "NONE", "NoPadding", 1, false);
	}
}
