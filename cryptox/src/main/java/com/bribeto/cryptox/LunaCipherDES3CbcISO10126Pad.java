/*
 * Pairs ISO10126Padding with unpadded triple-DES CBC, so the token itself adds no padding.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherDES3CbcISO10126Pad extends LunaCipherAESCbc {
	public LunaCipherDES3CbcISO10126Pad() {
		super(PKCS11Constants.CKM_DES3_CBC, "CBC", "ISO10126Padding", 8, false);
	}
}
