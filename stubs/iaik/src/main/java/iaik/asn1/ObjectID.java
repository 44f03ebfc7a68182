// Stand-in for IAIK-JCE's ObjectID, handing on to BouncyCastle: the name attributes the project uses.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class ObjectID {

    public static final ObjectID commonName = new ObjectID(BCStyle.CN);
    public static final ObjectID organization = new ObjectID(BCStyle.O);
    public static final ObjectID country = new ObjectID(BCStyle.C);

    public final ASN1ObjectIdentifier oid;

    private ObjectID(ASN1ObjectIdentifier oid) {
        this.oid = oid;
    }
}
