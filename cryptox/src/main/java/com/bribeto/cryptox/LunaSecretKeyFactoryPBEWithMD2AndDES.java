/*
 * PBE key factory fixed to the token's MD2-and-DES CBC mechanism.
 */
package com.bribeto.cryptox;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class LunaSecretKeyFactoryPBEWithMD2AndDES extends LunaSecretKeyFactoryPBE {
	public LunaSecretKeyFactoryPBEWithMD2AndDES() {
		super(PKCS11Constants.CKM_PBE_MD2_DES_CBC);
	}
}
