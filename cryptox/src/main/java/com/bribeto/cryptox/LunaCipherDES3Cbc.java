/*
 * Reuses the AES CBC base for unpadded triple-DES CBC on 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherDES3Cbc extends LunaCipherAESCbc {
	public LunaCipherDES3Cbc() {
		super(PKCS11Constants.CKM_DES3_CBC, "CBC", "NoPadding", 8, false);
	}
}
