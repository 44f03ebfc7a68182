/*
 * Reuses the AES CBC base for unpadded RC5 CBC on 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRC5Cbc extends LunaCipherAESCbc {
	public LunaCipherRC5Cbc() {
		super(PKCS11Constants.CKM_RC5_CBC, "CBC", "NoPadding", 8, false);
	}
}
