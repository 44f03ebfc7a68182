/*
 * Reuses the AES CBC base for unpadded single-DES CBC on 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherDESCbc extends LunaCipherAESCbc {
	public LunaCipherDESCbc() {
		super(PKCS11Constants.CKM_DES_CBC, "CBC", "NoPadding", 8, false);
	}
}
