package com.bribeto.cryptox;

public class LunaMacHmacMD5 extends LunaMac {
	public LunaMacHmacMD5() {
		super(529L, 16);
	}
}
