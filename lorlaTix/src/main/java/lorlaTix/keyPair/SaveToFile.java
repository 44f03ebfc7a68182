/*
 * Writes a key's encoded bytes, unchanged, to a file whose path joins a directory and a file name
 * with the platform separator. Both methods take the same steps, and try-with-resources closes the
 * stream even when the write fails, while the IOException goes to the caller.
 */
package lorlaTix.keyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class SaveToFile
{
    public void savePrivateKeyToFile(PrivateKey privateKey, String path, String fileName) throws IOException
    {
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        // Opening the stream truncates an existing file of that name, and a missing directory
        // makes this constructor throw FileNotFoundException.
        try (FileOutputStream fos = new FileOutputStream(path + File.separator + fileName))
        {
            fos.write(pkcs8EncodedKeySpec.getEncoded());
        }
    }

    public void savePublicKeyToFile(PublicKey publicKey, String path, String fileName) throws IOException
    {
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(publicKey.getEncoded());
        try (FileOutputStream fos = new FileOutputStream(path + File.separator + fileName))
        {
            fos.write(pkcs8EncodedKeySpec.getEncoded());
        }
    }
}
