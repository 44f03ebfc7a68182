// Stand-in for IAIK-JCE's Attribute, handing on to BouncyCastle: a PKCS#10 request attribute.
package iaik.asn1.structures;

import iaik.pkcs.pkcs9.ExtensionRequest;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class Attribute {

    public final org.bouncycastle.asn1.pkcs.Attribute attribute;

    public Attribute(ExtensionRequest extensionRequest) {
        attribute = new org.bouncycastle.asn1.pkcs.Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(extensionRequest.generator.generate()));
    }
}
