/*
 * Runs raw RSA with no padding through the ECB base, passing 0 and true.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRSAX509 extends LunaCipherAESEcb {
	public LunaCipherRSAX509() {
		super(PKCS11Constants.CKM_RSA_X_509, "ECB", "NoPadding", 0, true);
	}
}
