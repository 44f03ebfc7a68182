package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;
import com.bribeto.crypto.LunaCryptokiException;
import com.bribeto.crypto.LunaException;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaKeyRsa;
import com.bribeto.crypto.LunaPrivateKeyRsa;
import com.bribeto.crypto.LunaPublicKeyRsa;
import com.bribeto.crypto.LunaSecretKey;
import com.bribeto.crypto.LunaSession;
import com.bribeto.crypto.LunaTokenManager;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * This class is the base class for JCA/JCE Cipher implementations.
 * As some concrete subclasses of this will have optional
 * initialization parameters, the framework has been placed here, while the
 * infrastructure to support specific parameters lies in the subclasses.
 */
public abstract class LunaCipher extends CipherSpi {
	/**
	 * the mechanism type this system wraps.
	 */
	protected long		mMechType;
	/**
	 * the key supplied at init
	 */
	protected LunaKey	mKey;
	/**
	 * whether CBC mode is in use.
	 */
	private boolean		mIsCBC;
	/**
	 * whether we pad the input
	 */
	private boolean		mIsPadded;
	/**
	 * save the algorithm parameters
	 */
	protected AlgorithmParameters	mAlgParams;
	/**
	 * Determines which padding scheme is used: 0 = default, 1 = ISO10126-2
	 */
	protected int		mPadding;
	/**
	 * the cipher instance's block size.
	 */
	private int			mBlockSize;
	/**
	 * our session, if we need one.
	 */
	private LunaSession	mSession;
	/**
	 * true if we already have an active operation.
	 */
	protected boolean	mOperationActive;
	/**
	 * whether the operation must be done in a single part.
	 */
	private boolean		mMustBeSinglepart;
	/**
	 * The number of bytes accumulated while occuring in a 'single-part' operation.
	 */
	protected int		mAccumulatorSize;
	/**
	 * used to accumulate data during singlepart operations and with ISO10126 padding.
	 */
	protected byte[]	mAccumulator;
	/**
	 * encryption mode for this instance
	 */
	protected int		mOpMode;
	/**
	 * cipher mode for this instance
	 */
	private int			mCipherMode;
	/**
	 * is this op multipart?
	 */
	private boolean		mIsMultipart;
	/**
	 * Use the ISO10126-2 padding scheme
	 */
	private final int	ISO10126Padding = 1;
	
	/**
	 * constructor -- cipher subclasses should pass in the mechtype, mode, padding and blocksize for the mechanism,
	 * and whether the operation must be single-part.
	 */
	public LunaCipher(long mechType, String mode, String padding, int blockSize, boolean mustBeSinglepart) {
		// Subclasses supply the mechanism, mode, padding, block size and single-part flag, so one
		// engine serves every cipher variant.
		mMechType = mechType;
		mAlgParams = null;
		mPadding = 0;
		mBlockSize = blockSize;
		mSession = null;
		mOperationActive = false;
		mMustBeSinglepart = mustBeSinglepart;
		mAccumulatorSize = 0;
		mAccumulator = new byte[0];
		// Single-part mechanisms buffer all input here. The 512 bytes cap the total passed through
		// update and doFinal together, and going past it makes either one throw.
		if (mMustBeSinglepart)
			mAccumulator = new byte[512];
		// An unsupported mode or padding is only printed, not thrown, so the CBC and padded flags
		// stay false.
		try {
			engineSetMode(mode);
		} catch (NoSuchAlgorithmException e) {
			System.err.println("LunaCipher.Caught NoSuchAlgorithmException: "+e.getMessage());
		}
		try {
			engineSetPadding(padding);
		} catch (NoSuchPaddingException e) {
			System.err.println("LunaCipher.Caught NoSuchPaddingException: "+e.getMessage());
		}
	}

	/**
	 * finalizer
	 */
	@Override
	public void finalize() throws Throwable
	{
		complete();
		super.finalize();
	}
	
	/**
	 * Ends any token operation still open and returns the session. Does nothing when no session is
	 * held.
	 */
	private void complete() {
		if (mSession != null) {
			if (mOperationActive) {
				LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
				//session has an operation active that needs to be terminated
				mOperationActive = false;
				// An empty output buffer is passed, so any remaining output is discarded. The flag
				// is cleared first so that a later call does not finalize again.
				try {
					lunaAPI.CipherFinal(mCipherMode, mSession.GetSessionHandle(), new byte[0], 0);
				} catch (LunaException e) {
					// The error is discarded. A single-part operation has no final, so the
					// operation may still be open: the session is not handed back for reuse.
					mSession = null;
					return;
				}
			}
			mSession.Free();
			mSession = null;
		}
	}
	
	/**
	 * Set the mode to use.
	 * @param mode String containing the mode to use.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// CBC and ECB are matched case-sensitively and NONE in any case. The mode only sets the
		// CBC flag.
		if (mode.equals("CBC"))
			mIsCBC = true;
		else if (mode.equals("ECB"))
			mIsCBC = false;
		else if (mode.compareToIgnoreCase("NONE") == 0)
			mIsCBC = false;
		else
			throw new NoSuchAlgorithmException("LunaCipher: Mode specified ("+mode+") is unsupported.");
	}
	
	/**
	 * Set the padding scheme to use.
	 * @param padding String containing the padding to use.
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Names are case-sensitive. Only ISO10126Padding changes mPadding, which turns on the
		// software padding in engineDoFinal; the others only set the padded flag.
		if (padding.equals("PKCS5Padding"))
			mIsPadded = true;
		else if (padding.equals("PKCS1v1_5"))
			mIsPadded = true;
		else if (padding.equals("PKCS1Padding"))
			mIsPadded = true;
		else if (padding.equals("OAEPWithSHA1AndMGF1Padding"))
			mIsPadded = true;
		else if (padding.equals("ISO10126Padding")) {
			mIsPadded = true;
			mPadding = ISO10126Padding;
		}
		else if (padding.equals("NoPadding"))
			mIsPadded = false;
		else
			throw new NoSuchPaddingException("LunaCipher: Padding specified ("+padding+") is unsupported.");
	}
	
	/**
	 * Can return the IV being used in this instance.
	 */
	@Override
	protected byte[] engineGetIV() {
		// Returns null when there are no parameters, or when they cannot be given as an
		// IvParameterSpec.
		if (mAlgParams == null)
			return null;
		try {
			return mAlgParams.getParameterSpec(javax.crypto.spec.IvParameterSpec.class).getIV();
		} catch (InvalidParameterSpecException e) {
			System.err.println("LunaCipher.Caught InvalidParameterSpecException: "+e.getMessage());
		}
		return null;
	}
	
	/**
	 * return the expected output buffer length for a given input length.
	 *
	 * The JCA/JCE documentation for engineGetOutputSize is very ill-defined.
	 * The sun provider pretends that the result obtained from this call to GetOutputSize
	 * should be adequate for the ouput of the next call to engineUpdate() 
	 * 
	 * This misses the mark by quite a good deal for all but the padded ones . 
	 * For example the smallest plaintext CBC padded data block is one block of padding.
	 * The smallest output block is two one block of padding.
	 * 
	 * for one-shot operations, we can get this perfectly right,
	 * but for multi-part operations, all we can do is some sort of guess.
	 */
	@Override
	protected int engineGetOutputSize(int inputLength) {
		// Example for a 16-byte block and 100 input bytes: the first group gives 100, the second
		// 116 and the default 132. RSA gives 256 for a 2048-bit modulus, whatever the input.
		int				result;
		// ISO10126 pads the data collected since init and the input: at most one block more.
		if (mPadding == ISO10126Padding)
			return mAccumulatorSize + inputLength + engineGetBlockSize();
		// if we need as many output as input, return it now.
		switch ((int)mMechType)
		{
			case (int) PKCS11Constants.CKM_AES_CBC:
			case (int) PKCS11Constants.CKM_AES_ECB:
			case (int) PKCS11Constants.CKM_DES3_CBC:
			case (int) PKCS11Constants.CKM_DES3_ECB:
			case (int) PKCS11Constants.CKM_DES_CBC:
			case (int) PKCS11Constants.CKM_DES_ECB:
				return inputLength;
			case (int) PKCS11Constants.CKM_AES_CBC_PAD:
			case (int) PKCS11Constants.CKM_DES_CBC_PAD:
			case (int) PKCS11Constants.CKM_DES3_CBC_PAD:
				// for multi-part, we have to make positively gratuitous guesses no matter what.
				result = inputLength + engineGetBlockSize();
				break;
			case (int) PKCS11Constants.CKM_RSA_PKCS_OAEP:
			case (int) PKCS11Constants.CKM_RSA_PKCS:
			case (int) PKCS11Constants.CKM_RSA_X_509:
				// RSA returns the modulus length in bytes.
				result = ((LunaKeyRsa)mKey).GetModulusLength()/8;
				break;
			default:
				result = inputLength + 2* engineGetBlockSize();
				break;
		}
		return result;
	}
	
	/**
	 *  save the blocksize for a given mechanism
	 */
	protected void engineSetBlockSize(Key key) {
		// The block size follows the key's type. A type not listed leaves the size set by the
		// constructor unchanged.
		long keyType = LunaKey.GetKeyType(key.getAlgorithm());
		if (keyType == LunaAPI.CKK_AES) {
			mBlockSize = 16;
		} else if ((keyType == LunaAPI.CKK_DES) || (keyType == LunaAPI.CKK_DES2) || (keyType == LunaAPI.CKK_DES3)) {
			mBlockSize = 8;
		} else if ((keyType == LunaAPI.CKK_RC2) || (keyType == LunaAPI.CKK_RC5)) {
			mBlockSize = 8;
		} else if (keyType == LunaAPI.CKK_RC4) {
			mBlockSize = 1;
		} else if (keyType == LunaAPI.CKK_RSA) {
			// derive the block size from the key length
			try {
				// Key size is in bits, so a 128-bit key gives 16. If the size cannot be read, the
				// block size is left as it was.
				mBlockSize = this.engineGetKeySize(key)/8;
			} catch (InvalidKeyException e) {
				System.err.println("LunaCipher Caught InvalidKeyException: "+e.getMessage());
			}
		}
	}
	
	/**
	 * return the cipher blocksize.
	 */
	@Override
	protected int engineGetBlockSize() {
		return mBlockSize;
	}

	/**
	 * return the algorithm parameters required by this mechanism.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		return mAlgParams;
	}

	/**
	 * initialize the cipher -- we get the key, figure out its type, and if necesary, inject it.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)throws InvalidKeyException, ProviderException {
		// Re-initialising mid-operation first closes the pending token operation and frees its
		// session.
		if (mOperationActive)
			complete();
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		mOpMode = opmode;
		mIsMultipart = false;
		mAccumulatorSize = 0;
		mCipherMode = 0;
		// mCipherMode is 1 for encrypt and 0 for every other mode, and it is passed to each token
		// cipher call.
		if (mOpMode == Cipher.ENCRYPT_MODE) 
			mCipherMode = 1; // encrypt

		// Only encrypt and decrypt open a session here, unless one is still held without an
		// operation (a failed init, or a premaster wrap). Wrap and unwrap open their own session on
		// each call.
		if ((mOpMode == Cipher.ENCRYPT_MODE)|| (mOpMode == Cipher.DECRYPT_MODE)) {
			if (mSession == null)
				mSession = LunaSession.GetNewInstance();
		}
		//we can simply save the key if it is one of ours.
		if (key instanceof LunaKey) {
			mKey = (LunaKey)key;
		} else {
			//it isn't -- inject it.
			if (key instanceof SecretKey) {
				// Keys not already on the token are injected. A public RSA key is instead rebuilt
				// from its exponent and modulus.
				mKey = LunaSecretKey.InjectSecretKey((SecretKey)key);
			} else if (key instanceof RSAPrivateKey) { //check RSA private keys first
				mKey = (LunaPrivateKeyRsa)LunaKey.InjectPrivateKey((PrivateKey)key);
			} else if (key instanceof RSAPublicKey) {
				RSAPublicKey rsaKey = (RSAPublicKey)key;
				mKey = new LunaPublicKeyRsa(rsaKey.getPublicExponent(), rsaKey.getModulus());
			} else {
				throw new InvalidKeyException("LunaCipher.Init invalid key type.");
			}
		}
		// With no parameters, CipherInit receives an empty array.
		byte[] params = new byte[0];
		if (mAlgParams != null) {
			try {
				params = mAlgParams.getEncoded("Luna");
			} catch (IOException e) {
				throw new LunaException("Unexpected IOException");
			}
		}
		if ((mOpMode == Cipher.ENCRYPT_MODE) || (mOpMode == Cipher.DECRYPT_MODE)) {
			lunaAPI.CipherInit(mCipherMode, mSession.GetSessionHandle(), mMechType, mKey.GetKeyHandle(), params);
			// Set only after the token accepts the init, so a failed CipherInit leaves no
			// operation for complete() to end.
			mOperationActive = true;
		}
	}
	
	/**
	 * update allows multi-part to happen.
	 */
	@Override
	protected byte[] engineUpdate(byte[] data, int offset, int inLength) {
		// The output buffer has 512 bytes of slack over the input. The result is null when nothing
		// is produced, as during single-part accumulation.
		byte[] 	out = new byte[inLength + 512];
		int 	outLength = 0;
		try {
			outLength = engineUpdate(data, offset, inLength,out,0);
		} catch (ShortBufferException e) {
			throw new LunaException("Unexpected ShortBufferException");
		}
		byte[] result = null;
		if (outLength > 0) {
			result = new byte[outLength];
			System.arraycopy(out, 0, result, 0, outLength);
		}
		return result;
	}
	
	/**
	 * update allows multi-part to happen.
	 */
	@Override
	protected int engineUpdate(byte[] data, int offset, int inLength, byte[] out, int outOffset) throws ShortBufferException, ProviderException {
		// After doFinal the operation is inactive, so an update re-initialises with the last mode,
		// key and parameters and gets a new session.
		if (mOperationActive == false) { 
			try {
				engineInit(mOpMode,mKey,mAlgParams,null);
			} catch (GeneralSecurityException e) {
				throw new LunaException(e.getMessage()+" (during re-init).");
			}
		}
		LunaAPI lunaAPI =  LunaTokenManager.getInstance().GetLunaAPI();
		int		result = 0;

		if (mMustBeSinglepart || mPadding == ISO10126Padding) {
			// if the operation requires single-part processing, or the padding in software needs
			// the message's end, save the data.
			accumulate(data, offset, inLength);
		} else {
			// Once any update reaches the token, doFinal must finish with CipherFinal rather than
			// a one-shot Cipher call.
			mIsMultipart = true;
			try {
				result = lunaAPI.CipherUpdate(mCipherMode, mSession.GetSessionHandle(), data, offset, inLength, out,outOffset);
			} catch (LunaCryptokiException e) {
				throw ShortBuffer(e);
			}
		}
		return result;
	}

	/**
	 * Appends to the accumulator. It holds 512 bytes for single-part mechanisms, and grows for
	 * ISO10126 padding.
	 */
	private void accumulate(byte[] data, int offset, int inLength) {
		if ((inLength + mAccumulatorSize) > mAccumulator.length) {
			if (mMustBeSinglepart)
				throw new LunaException("Too much data for a single-part operation");
			mAccumulator = Arrays.copyOf(mAccumulator, 2 * (inLength + mAccumulatorSize));
		}
		System.arraycopy(data, offset, mAccumulator, mAccumulatorSize, inLength);
		mAccumulatorSize += inLength;
	}

	/**
	 * The token's CKR_BUFFER_TOO_SMALL: the caller's output buffer is too short. Other token errors
	 * are thrown as they are.
	 */
	private static ShortBufferException ShortBuffer(LunaCryptokiException e) {
		if (e.GetCKRValue() != PKCS11Constants.CKR_BUFFER_TOO_SMALL)
			throw e;
		return new ShortBufferException("LunaCipher: output buffer too small.");
	}

	/**
	 * doFinal performs an entire encrypt/decrypt operation or final is called after doing a few updates.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] data, int inOffset, int inLength) {
		
		byte[] 	out = new byte[mAccumulatorSize + inLength + 512];
		int 	outLength = 0;
		try {
			outLength = engineDoFinal(data, inOffset, inLength,out,0);
		} catch (ShortBufferException e) {
			throw new LunaException("Unexpected ShortBufferException");
		}
		// Unlike update, this returns a zero-length array rather than null when there is no
		// output.
		byte[] result = new byte[outLength];
		System.arraycopy(out, 0, result, 0, outLength);
		return result;
	}
	
	/**
	 * doFinal performs the encrypt/decrypt operation or final after few updates.
	 */
	@Override
	protected int engineDoFinal(byte[] data, int inOffset, int inLength, byte[] out, int outOffset) throws ShortBufferException, ProviderException {
		if (mOperationActive == false) {
			// A doFinal with no data and no active operation, such as a second doFinal, returns 0
			// without touching the token.
			if (inLength == 0)
				return 0;
			try {
				engineInit(mOpMode,mKey,mAlgParams,null);
			} catch (GeneralSecurityException e) {
				throw new LunaException(e.getMessage()+" (during re-init).");
			}
		}
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		byte[]	dataToEncrypt = null;
		int result = -1;
		// Padding is added in software before the data reaches the token, so inLength grows by the
		// pad length. It is added to the given part, after the data accumulated by updates.
		if ((mPadding == ISO10126Padding) && (mOpMode == Cipher.ENCRYPT_MODE)) {
			LunaPadISO10126 pad = new LunaPadISO10126();
			byte[] part = (data == null) ? new byte[0] : Arrays.copyOfRange(data, inOffset, inOffset + inLength);
			dataToEncrypt = pad.addISO10126Padding(part, inLength, mBlockSize, mAccumulatorSize);
			inOffset = 0;
			inLength = inLength + pad.length();
		} else {
			dataToEncrypt = data;
		}
		try {
			if (mMustBeSinglepart || mPadding == ISO10126Padding) {
				//single-part requested, or the whole message is padded or unpadded in software.
				if (inLength != 0) {
					accumulate(dataToEncrypt, inOffset, inLength);
				}
				// Cleared before the call so that, if it throws, complete() only frees the session
				// instead of finalizing again.
				mOperationActive = false;
				result= lunaAPI.Cipher(mCipherMode, mSession.GetSessionHandle(),mAccumulator, 0, mAccumulatorSize, out, outOffset);
	
			} else {
				//last data passed in...
				if (inLength == 0) {
					// Only updates have run, so just the final part is fetched.
					mOperationActive = false;
					result= lunaAPI.CipherFinal(mCipherMode, mSession.GetSessionHandle(),out, outOffset);
				} else {
					// A doFinal with no earlier update is done as one one-shot Cipher call.
					if (!mIsMultipart) {
						//no use for multi-part
						mOperationActive = false;
						result= lunaAPI.Cipher(mCipherMode, mSession.GetSessionHandle(),dataToEncrypt, inOffset, inLength, out, outOffset);
					} else {
						//multi-part in use...
						result= lunaAPI.CipherUpdate(mCipherMode, mSession.GetSessionHandle(),dataToEncrypt, inOffset, inLength, out, outOffset);
						// Cleared between update and final, so a failed update is still finalized
						// by complete() but a failed final is not repeated.
						mOperationActive = false;
						// Final output goes straight after the update output; for example, 32
						// update bytes place it at outOffset+32.
						result+= lunaAPI.CipherFinal(mCipherMode, mSession.GetSessionHandle(),out, outOffset+result);
					}
				}
			}
		} catch (RuntimeException e) {
			// Any failure ends the token operation and frees the session before rethrowing.
			complete();
			if (e instanceof LunaCryptokiException)
				throw ShortBuffer((LunaCryptokiException)e);
			throw e;
		}
		if ((mPadding == ISO10126Padding) && (mOpMode == Cipher.DECRYPT_MODE)) {
			LunaPadISO10126 pad = new LunaPadISO10126();
			// result becomes the length left after the padding is stripped.
			result = pad.removeISO10126Padding(out, outOffset + result) - outOffset;
		}
		// The session is released after every doFinal, and the next update or doFinal
		// re-initialises.
		mSession.Free();
		mSession = null;
		return result;
	}
	
	/**
	 * return the length of the key in bits. return zero if the algorithm doesn't use keys or has variable key size restrictions.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		int keysize = 0;
		String algorithmName = "";
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		LunaSession session = LunaSession.GetNewInstance();
		if (key instanceof LunaSecretKey) {
			algorithmName = ((LunaSecretKey)key).getAlgorithm();
			// DESede is reported as 192 bits without asking the token.
			if (algorithmName.equals("DESede")) {
				keysize = 192;
			} else {
				long keyHandle = ((LunaKey)key).GetKeyHandle();
				if (keyHandle!= -1) {
					// The value read is a byte count; for example, 32 bytes gives 256 bits.
					long keysizeBytes = lunaAPI.GetSmallAttribute(session.GetSessionHandle(), keyHandle, PKCS11Constants.CKA_VALUE_LEN);
					keysize = (int) keysizeBytes*8;
				}
			}
		} else if ((key instanceof SecretKey) && (((SecretKey)key).getFormat().equalsIgnoreCase("RAW"))) {
			// For RAW keys the size is the encoded length in bytes times 8.
			keysize = ((SecretKey)key).getEncoded().length * 8;
		} else if (key instanceof LunaKeyRsa) {
			keysize = ((LunaKeyRsa)key).GetModulusLength();
		} else if (key instanceof RSAKey) { //general RSA Key
			keysize = ((RSAKey)key).getModulus().bitLength();
		} else {
			session.Free();
			throw new InvalidKeyException("LunaCipher: This isn't a LunaSecretKey, a LunaRsaKey or a properly encoded SecretKey or RSAKey object, can't get the keysize.");
		}
		session.Free();
		return keysize;
	}
	
	/**
	 * Cipher can be used to unwrap keys.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, ProviderException {
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		LunaSession session = LunaSession.GetNewInstance();
		long keyHandle = -1L;
		byte[]	params = new byte[0];
		if (mAlgParams != null) {
			try {
				params = mAlgParams.getEncoded("Luna");
			} catch (IOException e) {
			
			}
		}
		long wrappedType;
		// JCE key type constants are mapped to the token's class values, and anything else is
		// rejected before the token is called.
		if (wrappedKeyType == Cipher.PRIVATE_KEY)
			wrappedType = LunaAPI.CKO_PRIVATE_KEY;
		else if (wrappedKeyType == Cipher.PUBLIC_KEY)
			wrappedType = LunaAPI.CKO_PUBLIC_KEY;
		else if (wrappedKeyType == Cipher.SECRET_KEY)
			wrappedType = LunaAPI.CKO_SECRET_KEY;
		else {
			session.Free();
			throw new InvalidKeyException("invalid key type");
		}
		LunaKey result;
		try {
			keyHandle = lunaAPI.UnwrapKey(session.GetSessionHandle(), mKey.GetKeyHandle(), mMechType, params, wrappedKey, 
					LunaKey.GetKeyType(wrappedKeyAlgorithm), wrappedType);
			// Returns the key object found for the new handle.
			result = LunaKey.LocateKeyByHandle((int)keyHandle);
		} finally {
			session.Free();
		}
		return result;
	}

	/**
	 * wrap is only good for moving keys on the token, or premaster ssl secrets from java, otherwise there is no key wrapping for luna.
	 */
	@Override
	protected byte[] engineWrap(Key unwrappedKey) throws InvalidKeyException, ProviderException {
		if (!(unwrappedKey instanceof LunaKey)) {
			// A key that is not on the token can only be wrapped when it is a TLS RSA premaster
			// secret. Its encoded bytes are encrypted with the init key in one doFinal and
			// returned.
			if("TlsRsaPremasterSecret".equals(unwrappedKey.getAlgorithm())) {
				mOpMode = Cipher.ENCRYPT_MODE;
				mCipherMode = 1; // encrypt
				mSession = LunaSession.GetNewInstance();
				byte[] premaster_secret = unwrappedKey.getEncoded();
				return engineDoFinal(premaster_secret, 0, premaster_secret.length);
			}
			throw new InvalidKeyException("LunaCipher.Wrap can only wrap a LunaKey.");
		}
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		LunaSession session = LunaSession.GetNewInstance();
		byte[]	params = new byte[0];
		if (mAlgParams != null) {
			try {
				params = mAlgParams.getEncoded("Luna");
			} catch (IOException e) {
		
			}
		}
		// The key is wrapped under the init key with the same mechanism and encoded parameters, so
		// both keys must already be on the token.
		byte[] result;
		try {
			result = lunaAPI.WrapKey(session.GetSessionHandle(), mKey.GetKeyHandle(), mMechType, params, ((LunaKey)unwrappedKey).GetKeyHandle());
		} finally {
			session.Free();
		}
		return result;
	}

}
