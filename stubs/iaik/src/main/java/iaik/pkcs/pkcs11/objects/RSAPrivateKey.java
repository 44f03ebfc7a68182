// Stand-in for the IAIK PKCS#11 wrapper's RSAPrivateKey: a CKO_PRIVATE_KEY of type CKK_RSA.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.*;

public class RSAPrivateKey extends Object {

    public RSAPrivateKey() {
        super(CKO_PRIVATE_KEY);
        attribute(CKA_KEY_TYPE).setLongValue(CKK_RSA);
        // Only these are fetched by read, so getSign and getDecrypt stay unset on a key read here;
        // the IAIK class reads them.
        getLabel();
        getModulus();
        getPublicExponent();
    }

    public Attribute getModulus() { return attribute(CKA_MODULUS); }
    public Attribute getPublicExponent() { return attribute(CKA_PUBLIC_EXPONENT); }
    public Attribute getSign() { return attribute(CKA_SIGN); }
    public Attribute getDecrypt() { return attribute(CKA_DECRYPT); }
}
