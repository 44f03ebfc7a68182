/*
 * Loads an RSA private key from a file of unencrypted PKCS#8 DER bytes: the whole file is read
 * into memory and parsed, and bytes in another format fail with InvalidKeySpecException.
 */
package lorlaTix.keyPair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class LoadFromFile {

    /** Reads an RSA private key as SaveToFile writes it: PKCS#8 DER. */
    public PrivateKey loadPrivateKeyFromFile(String path) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(path))));
    }
}
