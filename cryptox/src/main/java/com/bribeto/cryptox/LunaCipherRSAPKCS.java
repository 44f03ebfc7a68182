/*
 * Runs RSA PKCS#1 v1.5 through the ECB base, passing 0 and true.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRSAPKCS extends LunaCipherAESEcb {
	public LunaCipherRSAPKCS() {
		super(PKCS11Constants.CKM_RSA_PKCS, "ECB", "PKCS1v1_5", 0, true);
	}
}
