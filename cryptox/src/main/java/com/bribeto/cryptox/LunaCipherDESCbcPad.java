/*
 * Reuses the AES CBC base for DES with the token's padded CBC mechanism.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherDESCbcPad extends LunaCipherAESCbc {
	public LunaCipherDESCbcPad() {
		super(PKCS11Constants.CKM_DES_CBC_PAD, "CBC", "PKCS5Padding", 8, false);
	}
}
