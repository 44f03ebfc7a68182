/*
 * Generates secret keys on the token for the JCE key generator interface. engineInit records the
 * requested size in bytes. Each subclass's engineGenerateKey passes its own mechanism to
 * engineGenerateKey(long), which asks the token for a key in a fresh session and wraps the
 * returned handle in a LunaSecretKey.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;
import com.bribeto.crypto.LunaCryptokiException;
import com.bribeto.crypto.LunaException;
import com.bribeto.crypto.LunaSecretKey;
import com.bribeto.crypto.LunaSession;
import com.bribeto.crypto.LunaTokenManager;

import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public abstract class LunaKeyGeneratorSecret extends KeyGeneratorSpi {

	private int mKeySize;

	public void LunaKeyGeneratorSecret() {
		mKeySize = 0;
	}

	public void engineInit(int keysize, SecureRandom random)
			throws InvalidParameterException {
		// The size arrives in bits and is sent to the token in bytes, so 128 becomes 16 and any
		// size below 8 gives 0; the random source is ignored.
		mKeySize = keysize / 8;
	}

	public void engineInit(SecureRandom random) throws java.security.ProviderException {
		throw new LunaException("LunaSecretKeyGenerator: Unsupported engineInit method");
	}

	public void engineInit(java.security.spec.AlgorithmParameterSpec spec,
			SecureRandom random)
			throws java.security.InvalidAlgorithmParameterException {
		throw new java.security.InvalidAlgorithmParameterException("LunaSecretKeyGenerator: Unsupported engineInit method");
	}

	public abstract SecretKey engineGenerateKey();
	public SecretKey engineGenerateKey(long mechType) {

		LunaTokenManager tm = LunaTokenManager.getInstance();
		LunaAPI api = tm.GetLunaAPI();
		int hKey = -1;
		LunaSession session = LunaSession.GetNewInstance();
		try {
			// The new key's extractability follows the token manager's setting rather than
			// anything passed by the caller.
			hKey = api.GenerateSecretKey(session.GetSessionHandle(), mKeySize, mechType,
					tm.SecretKeysAreExtractable());
		} catch (LunaCryptokiException ex) {
			if (ex.GetCKRValue() != PKCS11Constants.CKR_SESSION_HANDLE_INVALID) {
				ex.printStackTrace();
				session.Free();
				throw ex;
			}
			// an invalid session handle: the session is not handed back for reuse, and the key
			// is generated in a new one
			return engineGenerateKey(mechType);
		}
		session.Free();
		return new LunaSecretKey(hKey);
	}

}
