package com.bribeto.cryptox;

import com.bribeto.crypto.LunaException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * AES in CBC mode without padding. It never reaches the token init without an IV, and one is
 * generated on encrypt when none is given.
 */
public class LunaCipherAESCbc extends LunaCipher {
	
	/**
	 * This protected constructor allows less complex descendents to have initialization.
	 */
	protected LunaCipherAESCbc(long mechType, String mode, String padding, int blockSize, boolean mustBeSinglepart) {
		super(mechType, mode, padding, blockSize, mustBeSinglepart);
	}
	
	/**
	 * this constructor initializes the superclass
	 */
	public LunaCipherAESCbc() {
		// Multi-part is allowed, so there is no accumulator and no 512-byte input cap.
		super(PKCS11Constants.CKM_AES_CBC, "CBC", "NoPadding",16, false);
	}
	
	/**
	 * initialize with a key and algorithm parameters and random number
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException, ProviderException {
		if (spec != null) {
			//we got params...
			try {
				// The spec is held as provider IV parameters so it can later be encoded for the
				// token and returned by getIV.
				mAlgParams = AlgorithmParameters.getInstance("IV","LunaJCAProvider");
			} catch (NoSuchAlgorithmException e) {
				throw (new LunaException("LunaCipherAESCbc.Caught NoSuchAlgorithmException: "+e.getMessage()));
			} catch (NoSuchProviderException e) {
				throw (new LunaException("LunaCipherAESCbc.Caught NoSuchProviderException: "+e.toString()));
			}
			try {
				mAlgParams.init(spec);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException("LunaCipherAESCbc.Bad paramSpec."+e.getMessage());
			}
		} else {
			mAlgParams = null;
		}
		// Given parameters go straight to the token init; without them an IV is made on encrypt.
		if (mAlgParams != null)
			super.engineInit(opmode, key, random);
		else
			engineInit(opmode, key, random);
	}
	
	/**
	 * initialize with a key and generic algorithm parameters and random number
	 * We will need the params to be an IV.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException, ProviderException {
		if (params != null) {
			try {
				// This only checks that the parameters convert to an IV; the object itself is kept
				// as given.
				params.getParameterSpec(javax.crypto.spec.IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException("LunaCipherAESCbc.Bad params."+e.getMessage());
			}
		}
		this.mAlgParams = params;
		if (mAlgParams != null)
			super.engineInit(opmode, key, random);
		else
			engineInit(opmode, key, random);
	}
	
	/**
	 * initialize with a key and random number -- IV is required.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException, ProviderException {
		// Reached by inits without parameters, so an IV of an earlier init is not used again:
		// each encrypt init makes a new IV, and decrypting without one fails.
		mAlgParams = null;
		if (opmode==Cipher.ENCRYPT_MODE) {
			//we are encrypting with a freshly generated random IV
			byte[] iv = new byte[engineGetBlockSize()];
			// The caller's random source is used when given. The IV matches the cipher's
			// block size and is available from getIV and getParameters for the decrypting
			// side.
			SecureRandom ivSource = (random != null) ? random : new SecureRandom();
			ivSource.nextBytes(iv);
			try {
				mAlgParams = AlgorithmParameters.getInstance("IV","LunaJCAProvider");
			} catch (NoSuchAlgorithmException e) {
				throw (new LunaException("LunaCipherAESCbc.Caught NoSuchAlgorithmException: "+e.getMessage()));
			} catch (NoSuchProviderException e) {
				throw (new LunaException("LunaCipherAESCbc.Caught NoSuchProviderException: "+e.toString()));
			}
			try {
				mAlgParams.init(new IvParameterSpec(iv));
			} catch (Exception e) {
				throw new InvalidKeyException("LunaCipherAESCbc.Bad paramSpec."+e.getMessage());
			}
		} else { //we are decrypting but don't know the parameters
			throw new InvalidKeyException("LunaCipherAESCbc.Need to specify params.");
		}
		super.engineInit(opmode, key, random);
	}
}
