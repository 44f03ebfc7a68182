/*
 * Creates RSA key pairs in software through the default JCA provider; each call builds a fresh
 * generator, so each call can use its own key size.
 */
package lorlaTix.keyPair;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public class Generator {

    /** A new RSA key pair of keySize bits. */
    public KeyPair generateKeyPair(int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize);
        return generator.generateKeyPair();
    }
}
