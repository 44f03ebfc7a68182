package com.bribeto.cryptox;

public class LunaCipherARIAcbcISO10126Pad extends LunaCipherAESCbc {
	public LunaCipherARIAcbcISO10126Pad() {
		super(1378L, "CBC", "ISO10126Padding", 16, false);
	}
}
