package com.bribeto.cryptox;

public class LunaCipherRSAOAEP extends LunaCipherAESEcb {
	public LunaCipherRSAOAEP() {
		super(9L, "ECB", "OAEPWithSHA1AndMGF1Padding", 0, true);
	}
}
