/*
 * Runs RC4 as a stream cipher, with mode NONE, no padding and one-byte units.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRC4 extends LunaCipherAESEcb {
	public LunaCipherRC4() {
		super(PKCS11Constants.CKM_RC4, "NONE", "NoPadding", 1, false);
	}
}
