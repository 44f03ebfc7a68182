/*
 * Pairs ISO10126Padding with the unpadded ARIA CBC mechanism, so the token itself adds no padding.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherARIAcbcISO10126Pad extends LunaCipherAESCbc {
	public LunaCipherARIAcbcISO10126Pad() {
		super(PKCS11Constants.CKM_ARIA_CBC, "CBC", "ISO10126Padding", 16, false);
	}
}
