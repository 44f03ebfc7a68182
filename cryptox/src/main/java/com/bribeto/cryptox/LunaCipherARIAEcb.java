package com.bribeto.cryptox;

public class LunaCipherARIAEcb extends LunaCipherAESEcb {
	public LunaCipherARIAEcb() {
		super(1377L, "ECB", "NoPadding", 16, false);
	}
}
