package com.bribeto.cryptox;

public class LunaCipherDES3CbcISO10126Pad extends LunaCipherAESCbc {
	public LunaCipherDES3CbcISO10126Pad() {
		super(307L, "CBC", "ISO10126Padding", 8, false);
	}
}
