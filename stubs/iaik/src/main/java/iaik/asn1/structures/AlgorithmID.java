// Stand-in for IAIK-JCE's AlgorithmID, handing on to BouncyCastle.
package iaik.asn1.structures;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {

    /**
     * Only this one algorithm exists in the stub; IAIK-JCE defines many.
     */
    public static final AlgorithmID sha512WithRSAEncryption =
            new AlgorithmID(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512WithRSAEncryption, DERNull.INSTANCE));

    public final AlgorithmIdentifier identifier;

    private AlgorithmID(AlgorithmIdentifier identifier) {
        this.identifier = identifier;
    }
}
