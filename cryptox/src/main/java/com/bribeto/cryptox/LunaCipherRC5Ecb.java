package com.bribeto.cryptox;

public class LunaCipherRC5Ecb extends LunaCipherAESEcb {
	public LunaCipherRC5Ecb() {
		super(817L, "ECB", "NoPadding", 8, false);
	}
}
