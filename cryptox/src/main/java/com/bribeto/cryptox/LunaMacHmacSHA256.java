/*
 * Token HMAC-SHA256, where 32 is the SHA-256 digest length in bytes.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaMacHmacSHA256 extends LunaMac {
	public LunaMacHmacSHA256() {
		super(PKCS11Constants.CKM_SHA256_HMAC, 32);
	}
}
