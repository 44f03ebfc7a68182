/*
 * Converts PBEKeySpec instances into secret keys for this factory's PBE mechanism, and keys back
 * into specs. engineGenerateSecret builds a LunaPBEKey from the spec's password, salt and
 * iteration count. engineGetKeySpec rebuilds a PBEKeySpec from a key. engineTranslateKey chains
 * the two, so a key from elsewhere passes through its spec form.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaPBEKey;
import com.bribeto.crypto.LunaSecretKeyPBE;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * This factory wraps PBE keys so that they can be used on Luna.
 */
public abstract class LunaSecretKeyFactoryPBE extends LunaSecretKeyFactory {

    /**
     * The mechanism goes to the parent, and engineGenerateSecret later reads mMechType when it
     * builds each key.
     */
    protected LunaSecretKeyFactoryPBE(long mechType) {
	    super(mechType);
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		
		if (!(keySpec instanceof PBEKeySpec)) {
			throw new InvalidKeySpecException("LunaSecretKeyFactoryPBE: Need a PBEKeySpec");
		}

		byte salt[] = null;
		int iterationCount = 0;
		char password[] = null;

		if ((password = ((PBEKeySpec)keySpec).getPassword()) == null) {
			throw new InvalidKeySpecException("LunaSecretKeyFactoryPBE: Password is null");
		}
		salt = ((PBEKeySpec)keySpec).getSalt();
		iterationCount = ((PBEKeySpec)keySpec).getIterationCount();
		Object key = new LunaPBEKey(iterationCount, password, salt, mMechType);
		
		// The password is already known to be non-null here, so the salt decides the outcome: only
		// a spec with a salt is injected through InjectPBEKey, and without one the plain
		// LunaPBEKey is returned.
		if (password != null && salt != null) {
			try {
				key = LunaSecretKeyPBE.InjectPBEKey((PBEKey)key, null);
			}
			catch (InvalidKeyException ex) {
				// An injection failure is reported as a spec error so the method keeps its
				// declared exception type.
				throw new InvalidKeySpecException(ex.getMessage());
			}
		}
		
		return (SecretKey)key;
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecCls) throws InvalidKeySpecException {
		char pb[] = null;
		byte salt[] = null;
		
		if (!keySpecCls.equals(PBEKeySpec.class)) {
			throw new InvalidKeySpecException("LunaSecretKeyFactoryPBE: Invalid class type, this factory only returns PBEKeySpec");
		}

		int iterationCount = 0;
		KeySpec outSpec = null;
		if (key instanceof PBEKey) {
			pb = ((PBEKey)key).getPassword();
			salt = ((PBEKey)key).getSalt();
			// Without a salt the spec carries only the password, which matches the salt-less
			// branch of engineGenerateSecret.
			if (salt != null) {	
				iterationCount = ((PBEKey)key).getIterationCount();
				outSpec = new PBEKeySpec(pb, salt, iterationCount);
			}
			else {
				outSpec = new PBEKeySpec(pb);
			}
		}
		else {
			// For other keys, each encoded byte is widened to a char and used as the password; a
			// byte above 0x7F sign-extends, so 0x80 becomes char 0xFF80.
			byte encoded[] = key.getEncoded();
			pb = new char[encoded.length];
			for (int i = 0; i < pb.length; i++) {
				pb[i] = (char)encoded[i];
			}
			outSpec = new PBEKeySpec(pb);
		}
		return (outSpec);
    }

    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		try {
			// The key is first reduced to a PBEKeySpec and then rebuilt through
			// engineGenerateSecret, so the result follows the same salt rule.
			return engineGenerateSecret(engineGetKeySpec(key, PBEKeySpec.class));
		}
		catch (InvalidKeySpecException ex) {
			throw new InvalidKeyException(ex.getMessage());
		}
    }
}
