/*
 * Token HMAC-SHA1, where 20 is the SHA-1 digest length in bytes.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaMacHmacSHA1 extends LunaMac {
	public LunaMacHmacSHA1() {
		super(PKCS11Constants.CKM_SHA_1_HMAC, 20);
	}
}
