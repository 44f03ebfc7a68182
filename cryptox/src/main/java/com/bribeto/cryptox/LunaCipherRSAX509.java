package com.bribeto.cryptox;

public class LunaCipherRSAX509 extends LunaCipherAESEcb {
	public LunaCipherRSAX509() {
		super(3L, "ECB", "NoPadding", 0, true);
	}
}
