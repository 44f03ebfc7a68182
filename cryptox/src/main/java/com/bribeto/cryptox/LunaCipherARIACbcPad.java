/*
 * Reuses the AES CBC base for ARIA with the token's padded CBC mechanism and PKCS5Padding.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherARIACbcPad extends LunaCipherAESCbc {
	public LunaCipherARIACbcPad() {
		super(PKCS11Constants.CKM_ARIA_CBC_PAD, "CBC", "PKCS5Padding", 16, false);
	}
}
