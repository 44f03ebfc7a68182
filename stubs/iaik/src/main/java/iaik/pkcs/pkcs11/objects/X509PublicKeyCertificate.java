// Stand-in for the IAIK PKCS#11 wrapper's X509PublicKeyCertificate: a CKO_CERTIFICATE of type CKC_X_509.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

public class X509PublicKeyCertificate extends Object {

    public X509PublicKeyCertificate() {
        super(CKO_CERTIFICATE);
        attribute(CKA_CERTIFICATE_TYPE).setLongValue(CKC_X_509);
        // Only these are fetched by read, so the subject, serial number and issuer stay unset on a
        // certificate read here; IAIK reads them.
        getLabel();
        getValue();
    }

    public Attribute getValue() { return attribute(CKA_VALUE); }
    public Attribute getSubject() { return attribute(CKA_SUBJECT); }
    public Attribute getSerialNumber() { return attribute(CKA_SERIAL_NUMBER); }
    public Attribute getIssuer() { return attribute(CKA_ISSUER); }
}
