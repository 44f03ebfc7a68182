// Stand-in for the IAIK PKCS#11 wrapper's Mechanism: the mechanisms the project uses, without parameters.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class Mechanism {

    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
    public static final Mechanism SHA512_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_SHA512_RSA_PKCS);

    final long code;

    public Mechanism(long code) {
        this.code = code;
    }
}
