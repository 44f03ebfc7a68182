/*
 * Hands the AES ECB base the token's MD2-DES password-based mechanism, with CBC, PKCS5Padding and
 * 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherPBEWithMD2AndDES extends LunaCipherAESEcb {
	public LunaCipherPBEWithMD2AndDES() {
		super(PKCS11Constants.CKM_PBE_MD2_DES_CBC, "CBC", "PKCS5Padding", 8, false);
	}
}
