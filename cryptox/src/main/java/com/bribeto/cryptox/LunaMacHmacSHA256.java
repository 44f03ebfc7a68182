package com.bribeto.cryptox;

public class LunaMacHmacSHA256 extends LunaMac {
	public LunaMacHmacSHA256() {
		super(593L, 32);
	}
}
