/*
 * Runs RSA OAEP with SHA-1 and MGF1 through the ECB base, passing 0 and true.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaCipherRSAOAEP extends LunaCipherAESEcb {
	public LunaCipherRSAOAEP() {
		super(PKCS11Constants.CKM_RSA_PKCS_OAEP, "ECB", "OAEPWithSHA1AndMGF1Padding", 0, true);
	}
}
