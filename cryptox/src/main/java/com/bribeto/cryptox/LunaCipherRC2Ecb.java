package com.bribeto.cryptox;

public class LunaCipherRC2Ecb extends LunaCipherAESEcb {
	public LunaCipherRC2Ecb() {
		super(257L, "ECB", "NoPadding", 8, false);
	}
}
