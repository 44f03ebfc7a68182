package com.bribeto.cryptox;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * Provide ECB mode without padding.
 */
public class LunaCipherAESEcb extends LunaCipher {
	
	protected LunaCipherAESEcb(long mechType, String mode, String padding, int blockSize, boolean mustBeSinglepart) {
		super(mechType, mode, padding, blockSize, mustBeSinglepart);
	}

	/**
	 * this constructor initializes the superclass
	 */
	public LunaCipherAESEcb() {
		// Multi-part is allowed, so there is no accumulator and no 512-byte input cap.
		super(PKCS11Constants.CKM_AES_ECB, "ECB", "NoPadding", 16, false);
	}
	
	/**
	 * initialize with a key and algorithm parameters and random number
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException, ProviderException {
		// ECB takes no IV, so any spec is rejected and stored parameters are cleared, leaving
		// CipherInit an empty parameter block.
		if (spec != null) {
			//we got params...
			throw new InvalidAlgorithmParameterException("LunaCipherAESEcb.ECB mode doesn't use params.");
		}
		mAlgParams = null;
		engineInit(opmode, key, random);
	}
	
	/**
	 * initialize with a key and generic algorithm parameters and random number
	 * There are no parms in ECB
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException, ProviderException {
		// The same rule applies to parameter objects.
		if (params != null) {
			throw new InvalidAlgorithmParameterException("LunaCipherAESEcb.ECB mode doesn't use params.");
		}
		mAlgParams = null;
		engineInit(opmode, key, random);
	}
	
	/**
	 * initialize with a key and random number -- IV is not supported here.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException, ProviderException {
		// Delegates directly; the overloads that take parameters are the ones that clear
		// mAlgParams.
		super.engineInit(opmode, key, random);
	}
   
	
}
