/*
 * Reuses the AES CBC base for unpadded ARIA CBC on 16-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherARIACbc extends LunaCipherAESCbc {
	public LunaCipherARIACbc() {
		super(PKCS11Constants.CKM_ARIA_CBC, "CBC", "NoPadding", 16, false);
	}
}
