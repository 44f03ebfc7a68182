/*
 * Hands the AES ECB base the token's SHA-1 triple-DES password-based mechanism, with CBC,
 * PKCS5Padding and 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherPBEWithSHA1AndDESede extends LunaCipherAESEcb {
	public LunaCipherPBEWithSHA1AndDESede() {
		super(PKCS11Constants.CKM_PBE_SHA1_DES3_EDE_CBC, "CBC", "PKCS5Padding", 8, false);
	}
}
