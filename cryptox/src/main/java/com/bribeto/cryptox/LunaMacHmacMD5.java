/*
 * Token HMAC-MD5, where 16 is the MD5 digest length in bytes.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaMacHmacMD5 extends LunaMac {
	public LunaMacHmacMD5() {
		super(PKCS11Constants.CKM_MD5_HMAC, 16);
	}
}
