/*
 * Reuses the AES CBC base for RC2 with the token's padded CBC mechanism.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRC2CbcPad extends LunaCipherAESCbc {
	public LunaCipherRC2CbcPad() {
		super(PKCS11Constants.CKM_RC2_CBC_PAD, "CBC", "PKCS5Padding", 8, false);
	}
}
