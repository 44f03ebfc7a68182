package com.bribeto.cryptox;

public class LunaMacHmacSHA512 extends LunaMac {
	public LunaMacHmacSHA512() {
		super(625L, 64);
	}
}
