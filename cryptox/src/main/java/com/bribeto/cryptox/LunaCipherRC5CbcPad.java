/*
 * Reuses the AES CBC base for RC5 with the token's padded CBC mechanism.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRC5CbcPad extends LunaCipherAESCbc {
	public LunaCipherRC5CbcPad() {
		super(PKCS11Constants.CKM_RC5_CBC_PAD, "CBC", "PKCS5Padding", 8, false);
	}
}
