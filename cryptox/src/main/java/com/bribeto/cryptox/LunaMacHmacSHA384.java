/*
 * Token HMAC-SHA384, where 48 is the SHA-384 digest length in bytes.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaMacHmacSHA384 extends LunaMac {
	public LunaMacHmacSHA384() {
		super(PKCS11Constants.CKM_SHA384_HMAC, 48);
	}
}
