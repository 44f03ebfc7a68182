/*
 * Reuses the AES ECB base for unpadded ARIA ECB on 16-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherARIAEcb extends LunaCipherAESEcb {
	public LunaCipherARIAEcb() {
		super(PKCS11Constants.CKM_ARIA_ECB, "ECB", "NoPadding", 16, false);
	}
}
