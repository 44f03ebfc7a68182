/*
 * Reuses the AES ECB base for unpadded RC5 ECB on 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRC5Ecb extends LunaCipherAESEcb {
	public LunaCipherRC5Ecb() {
		super(PKCS11Constants.CKM_RC5_ECB, "ECB", "NoPadding", 8, false);
	}
}
