/*
 * Reuses the AES ECB base for unpadded single-DES ECB on 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherDESEcb extends LunaCipherAESEcb {
	public LunaCipherDESEcb() {
		super(PKCS11Constants.CKM_DES_ECB, "ECB", "NoPadding", 8, false);
	}
}
