// Stand-in for the IAIK PKCS#11 wrapper's KeyPair: the public and private key objects made together.
package iaik.pkcs.pkcs11.objects;

public class KeyPair {

    private final Object publicKey;
    private final Object privateKey;

    public KeyPair(Object publicKey, Object privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public Object getPublicKey() {
        return publicKey;
    }

    public Object getPrivateKey() {
        return privateKey;
    }
}
