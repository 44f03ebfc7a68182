package com.bribeto.cryptox;

public class LunaMacHmacSHA1 extends LunaMac {
	public LunaMacHmacSHA1() {
		super(545L, 20);
	}
}
