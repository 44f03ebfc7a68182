/*
 * PBE key factory fixed to the token's SHA-1 triple-DES CBC mechanism.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaSecretKeyFactoryPBEWithSHA1AndDESede extends LunaSecretKeyFactoryPBE {
	public LunaSecretKeyFactoryPBEWithSHA1AndDESede() {
		super(PKCS11Constants.CKM_PBE_SHA1_DES3_EDE_CBC);
	}
}
