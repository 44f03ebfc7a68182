/*
 * PBE key factory fixed to the token's MD5-and-DES CBC mechanism.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaSecretKeyFactoryPBEWithMD5AndDES extends LunaSecretKeyFactoryPBE {
	public LunaSecretKeyFactoryPBEWithMD5AndDES() {
		super(PKCS11Constants.CKM_PBE_MD5_DES_CBC);
	}
}
