package com.bribeto.cryptox;

public class LunaCipherRSAPKCS extends LunaCipherAESEcb {
	public LunaCipherRSAPKCS() {
		super(1L, "ECB", "PKCS1v1_5", 0, true);
	}
}
