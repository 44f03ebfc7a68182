// Stand-in for IAIK-JCE's X509ExtensionException.
package iaik.x509;

public class X509ExtensionException extends Exception {

    public X509ExtensionException(String message) {
        super(message);
    }
}
