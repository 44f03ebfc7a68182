/*
 * Token HMAC-SHA512, where 64 is the SHA-512 digest length in bytes.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaMacHmacSHA512 extends LunaMac {
	public LunaMacHmacSHA512() {
		super(PKCS11Constants.CKM_SHA512_HMAC, 64);
	}
}
