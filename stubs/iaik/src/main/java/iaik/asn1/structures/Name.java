// Stand-in for IAIK-JCE's Name, handing on to BouncyCastle: an X.500 name built one RDN at a time.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;

public class Name {

    private final X500NameBuilder builder = new X500NameBuilder();

    public void addRDN(ObjectID type, String value) {
        builder.addRDN(type.oid, value);
    }

    public X500Name toX500Name() {
        return builder.build();
    }
}
