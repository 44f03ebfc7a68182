package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaSecretKey;
import com.bribeto.crypto.LunaSession;
import com.bribeto.crypto.LunaTokenManager;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**	LunaMac performs Mac operations for the JCE Mac interface.
 * 
 */
public class LunaMac extends MacSpi {
	
    private long mMechType;
	private int mMacLength;
	private boolean mOperationActive;
	private Key mKey;
	/**	Stores the info from the update calls to process at once with the final call.
	 * This requires allocating enough space to hold all the bytes to be signed.
	 */
	protected byte[] 	mByteArray;
    private boolean isInitialized = false;
    private int updateCalls = 0;
    
    public LunaMac(long mechType, int length) {
        mMechType = mechType;
        mMacLength = length;
 		mOperationActive = false;
 		mByteArray = new byte[0];
    }

    /**
     * Resets all per-operation state. With a session and an active operation it first ends the
     * pending sign operation on that session, ignoring any error from it.
     */
    private void complete(LunaSession session) {

    	int hSession = 0;
    	if (session != null) {
    	    hSession = session.GetSessionHandle();
    	}

		if (session != null && mOperationActive) {
			LunaTokenManager tm = LunaTokenManager.getInstance();
			LunaAPI api = tm.GetLunaAPI();
			mOperationActive = false;
    		
			// Release with useless data inside the buffer to avoid any
			// high level repeatable dependencies on what happens.
			byte signature[] = new byte[mMacLength];
			try {
				api.SignFinal(hSession, signature, 0, mMacLength);

			} catch (Exception ex) {
			}
		}
		mOperationActive = false;
		mByteArray = new byte[0];
        isInitialized = false;
        updateCalls = 0;
    }

	
	/**
	 * Finalizes the MAC operation.
	 * Upon finalization, the macing engine resets to the state it was in prior
	 * to it's initialization.<p>
	 * @throws ProviderException
	 * 
	 * @see javax.crypto.MacSpi#engineDoFinal()
	 **/
	
    protected byte[] engineDoFinal() throws ProviderException {

    	byte signature[] = null;

    	LunaTokenManager tm = LunaTokenManager.getInstance();
		LunaAPI api = tm.GetLunaAPI();
		LunaSession session = LunaSession.GetNewInstance();
		
		// Sized to the configured MAC length; SignFinal writes exactly that many bytes.
		signature = new byte[mMacLength];

		try {
			// Set before the token calls so that a failure lets complete() end the pending sign
			// operation.
			mOperationActive = true;
			
			// No mechanism parameters are sent; the params given to engineInit are never used.
			byte algPar[] = new byte[0];

			// The whole buffered message is signed in one init, update, final pass. mKey must be a
			// LunaKey, otherwise the cast throws ClassCastException, which the handler below
			// catches.
			api.SignInit(session.GetSessionHandle(), mMechType,
					((LunaKey)mKey).GetKeyHandle(), algPar);
			
			api.SignUpdate(session.GetSessionHandle(), mByteArray, 0, mByteArray.length);

			api.SignFinal(session.GetSessionHandle(), signature, 0, mMacLength);

			mOperationActive = false;
		} catch (RuntimeException ex) {
    		// Diagnostic output only; these two fields affect nothing else.
    		System.err.println("[JAB] isInitialized: " + isInitialized + ", updateCalls: " + updateCalls + ".");
			complete(session);
			session.Free();
			throw ex;
		}
		session.Free();
		return signature;
	}
	
	/**
	 * Returns the size of the message authentication code that
	 * this engine generates.
	 * 
	 * @see javax.crypto.MacSpi#engineGetMacLength()
	 **/
    protected int engineGetMacLength() {
    	return(mMacLength);
    }

    
	/**
	 * Initializes the MAC operation with the key provided. 
	 * This method performs immediate validation of the key provided.
	 * As a result, it may throw an InvalidKeyException instantly if
	 * it determines that the key was not valid.
	 * @param key the key you wish to use for the engine.
	 * @param params unused safe to pass over either way.
	 * @throws InvalidKeyException 
	 * @see javax.crypto.MacSpi#engineInit(Key, AlgorithmParameterSpec)
	 **/
	protected void engineInit(Key key, AlgorithmParameterSpec params)
							throws InvalidKeyException, ProviderException
    {
	    // A new init discards bytes buffered by any earlier update.
	    isInitialized = true;
        mByteArray = new byte[0];
		
		// Luna keys are used as given, other secret keys are imported onto the token, and any
		// other key is rejected.
		if (key instanceof LunaSecretKey) {
			mKey = key;
		}
		else {
			if (key instanceof SecretKey) {
				mKey = LunaSecretKey.InjectSecretKey((SecretKey)key); 
			}
			else {
				throw new InvalidKeyException("LunaMac.Init invalid key type.");
			}
		}
	
		mOperationActive = true;
		
    }

	
	/**	Supports a single byte update.
	 * 
	 * @see javax.crypto.MacSpi#engineUpdate(byte)
	 **/
    protected void engineUpdate(byte input)
    {
    	byte inputs[] = new byte[1];
    	inputs[0] = input;
    	
    	engineUpdate(inputs, 0, 1);
    }

	/**
	 * This appends input data to be hashed.
	 * 
	 * @see javax.crypto.MacSpi#engineUpdate(byte[], int, int)
	 **/
    protected void engineUpdate(byte[] input, int offset, int inputLen)
    						throws ProviderException
    {

		// Counted only for the diagnostic printed when finalization fails.
		updateCalls += 1;

		// Grows the buffer by exactly inputLen, so the whole message is held in memory until
		// engineDoFinal. Example: 10 buffered bytes plus 6 new give 16.
		byte temp[] = new byte[inputLen + mByteArray.length];
		if (mByteArray.length > 0) {
			// Copy over the old in one big happy family
			System.arraycopy(mByteArray, 0, temp, 0, mByteArray.length);
			System.arraycopy(input, offset, temp, mByteArray.length, inputLen);
		}
		else {
			System.arraycopy(input, offset, temp, 0, inputLen);
		}
		mByteArray = temp;
    }
	
	/**
	 * Resets the message authentication engine back to it's
	 * initial state.
	 * @see javax.crypto.MacSpi#engineReset()
	 **/
    protected void engineReset() throws ProviderException {
		complete(null);
	}

	
}
