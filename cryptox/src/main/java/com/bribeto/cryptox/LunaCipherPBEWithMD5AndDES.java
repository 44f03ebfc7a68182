/*
 * Hands the AES ECB base the token's MD5-DES password-based mechanism, with CBC, PKCS5Padding and
 * 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherPBEWithMD5AndDES extends LunaCipherAESEcb {
	public LunaCipherPBEWithMD5AndDES() {
		super(PKCS11Constants.CKM_PBE_MD5_DES_CBC, "CBC", "PKCS5Padding", 8, false);
	}
}
