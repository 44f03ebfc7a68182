package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * Provide ISO10126-2 padding/unpadding functionality.
 */
public class LunaCipherAEScbcISO10126Pad extends LunaCipherAESCbc {
	
	/**
	 * AES-CBC mode using ISO10126-2 padding scheme.
	 */
	public LunaCipherAEScbcISO10126Pad() {
		// Uses the same mechanism as plain CBC, with padding added and stripped in software by
		// LunaCipher.
		super(PKCS11Constants.CKM_AES_CBC, "CBC", "ISO10126Padding",16, false);
	}
	
}
