package com.bribeto.cryptox;

public class LunaCipherDES3Ecb extends LunaCipherAESEcb {
	public LunaCipherDES3Ecb() {
		super(306L, "ECB", "NoPadding", 8, false);
	}
}
