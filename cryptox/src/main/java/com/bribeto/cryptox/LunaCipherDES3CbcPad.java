/*
 * Reuses the AES CBC base for triple-DES with the token's padded CBC mechanism and 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherDES3CbcPad extends LunaCipherAESCbc {
	public LunaCipherDES3CbcPad() {
		super(PKCS11Constants.CKM_DES3_CBC_PAD, "CBC", "PKCS5Padding", 8, false);
	}
}
