/*
 * Reuses the AES ECB base for unpadded RC2 ECB on 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRC2Ecb extends LunaCipherAESEcb {
	public LunaCipherRC2Ecb() {
		super(PKCS11Constants.CKM_RC2_ECB, "ECB", "NoPadding", 8, false);
	}
}
