// Stand-in for IAIK-JCE's ExtensionRequest, handing on to BouncyCastle: the extensions a PKCS#10 request asks for.
package iaik.pkcs.pkcs9;

import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

public class ExtensionRequest {

    public final ExtensionsGenerator generator = new ExtensionsGenerator();

    public void addExtension(KeyUsage keyUsage) throws X509ExtensionException {
        try {
            generator.addExtension(Extension.keyUsage, true, keyUsage.keyUsage);
        } catch (IOException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }
}
