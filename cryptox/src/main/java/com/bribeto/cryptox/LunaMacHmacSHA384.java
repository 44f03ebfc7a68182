package com.bribeto.cryptox;

public class LunaMacHmacSHA384 extends LunaMac {
	public LunaMacHmacSHA384() {
		super(609L, 48);
	}
}
