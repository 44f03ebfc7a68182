package com.bribeto.cryptox;

public class LunaCipherDESEcb extends LunaCipherAESEcb {
	public LunaCipherDESEcb() {
		super(289L, "ECB", "NoPadding", 8, false);
	}
}
