/*
 * Reuses the AES ECB base for unpadded triple-DES ECB on 8-byte blocks.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherDES3Ecb extends LunaCipherAESEcb {
	public LunaCipherDES3Ecb() {
		super(PKCS11Constants.CKM_DES3_ECB, "ECB", "NoPadding", 8, false);
	}
}
