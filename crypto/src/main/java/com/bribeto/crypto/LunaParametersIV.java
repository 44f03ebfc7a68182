/*
 * Converts between IvParameterSpec and the length-prefixed IV encoding that LunaAPI's mechanism
 * builder reads.
 */
package com.bribeto.crypto;

import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;

/** AlgorithmParameters "IV", encoded as the token calls take it: a length byte, then the IV. */
public class LunaParametersIV extends AlgorithmParametersSpi {

    private byte[] mIV;

    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (!(spec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException("IvParameterSpec expected");
        mIV = ((IvParameterSpec) spec).getIV();
    }

    protected void engineInit(byte[] params) {
        // Example: {8, a, b, c, d, e, f, g, h} gives the 8-byte IV a to h, and bytes after it are
        // ignored; an empty array throws.
        mIV = Arrays.copyOfRange(params, 1, 1 + (params[0] & 0xff));
    }

    protected void engineInit(byte[] params, String format) {
        // The format name is ignored; only the length-prefixed form exists.
        engineInit(params);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException {
        // Accepts IvParameterSpec and its supertypes, such as AlgorithmParameterSpec.
        if (!paramSpec.isAssignableFrom(IvParameterSpec.class))
            throw new InvalidParameterSpecException("only IvParameterSpec");
        return paramSpec.cast(new IvParameterSpec(mIV));
    }

    protected byte[] engineGetEncoded() {
        byte[] encoded = new byte[mIV.length + 1];
        // Example: a 16-byte AES IV encodes as 0x10 followed by the 16 bytes, 17 bytes in all.
        encoded[0] = (byte) mIV.length;
        System.arraycopy(mIV, 0, encoded, 1, mIV.length);
        return encoded;
    }

    protected byte[] engineGetEncoded(String format) {
        return engineGetEncoded();
    }

    protected String engineToString() {
        return "IV: " + HexFormat.of().formatHex(mIV);
    }
}
