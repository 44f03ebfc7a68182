/*
 * Parses a DER SubjectPublicKeyInfo and turns the EC public key inside it into a token key object.
 */
package com.bribeto.crypto.X509;

import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaPublicKeyECDsa14;

import java.io.IOException;
import java.security.InvalidKeyException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** A DER SubjectPublicKeyInfo whose key is put on the token. */
public class AsnSubjectPublicKeyInfo {

    private final SubjectPublicKeyInfo mInfo;

    public AsnSubjectPublicKeyInfo(byte[] encoded) {
        mInfo = SubjectPublicKeyInfo.getInstance(encoded);
    }

    /** @return the EC public key as a token object */
    public LunaKey GetKey() throws InvalidKeyException {
        // Any algorithm other than id-ecPublicKey is refused before the key data is touched.
        if (!X9ObjectIdentifiers.id_ecPublicKey.equals(mInfo.getAlgorithm().getAlgorithm()))
            throw new InvalidKeyException("unsupported public key algorithm " + mInfo.getAlgorithm().getAlgorithm());
        try {
            // The raw point from the bit string is wrapped in a DER OCTET STRING and passed along
            // with the DER curve parameters. An IOException from encoding becomes an
            // InvalidKeyException.
            return new LunaPublicKeyECDsa14(new DEROctetString(mInfo.getPublicKeyData().getBytes()).getEncoded(),
                    mInfo.getAlgorithm().getParameters().toASN1Primitive().getEncoded());
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
