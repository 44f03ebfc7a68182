// Stand-in for the IAIK PKCS#11 wrapper's RSAPublicKey: a CKO_PUBLIC_KEY of type CKK_RSA.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

public class RSAPublicKey extends Object {

    public RSAPublicKey() {
        super(CKO_PUBLIC_KEY);
        attribute(CKA_KEY_TYPE).setLongValue(CKK_RSA);
        // Only these are fetched by read, so the label, modulus bits, verify and encrypt stay
        // unset on a key read here; IAIK reads them.
        getModulus();
        getPublicExponent();
    }

    public Attribute getModulus() { return attribute(CKA_MODULUS); }
    public Attribute getModulusBits() { return attribute(CKA_MODULUS_BITS); }
    public Attribute getPublicExponent() { return attribute(CKA_PUBLIC_EXPONENT); }
    public Attribute getVerify() { return attribute(CKA_VERIFY); }
    public Attribute getEncrypt() { return attribute(CKA_ENCRYPT); }
}
