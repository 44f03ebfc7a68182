/*
 * Reuses the AES CBC base for unpadded RC2 CBC on 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRC2Cbc extends LunaCipherAESCbc {
	public LunaCipherRC2Cbc() {
		super(PKCS11Constants.CKM_RC2_CBC, "CBC", "NoPadding", 8, false);
	}
}
