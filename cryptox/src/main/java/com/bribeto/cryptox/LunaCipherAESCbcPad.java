/*
 * Gives the AES CBC base the token's padded CBC mechanism, PKCS5Padding and 16-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherAESCbcPad extends LunaCipherAESCbc {
	public LunaCipherAESCbcPad() {
		super(PKCS11Constants.CKM_AES_CBC_PAD, "CBC", "PKCS5Padding", 16, false);
	}
}
