// Stand-in for IAIK-JCE's PKCSException.
package iaik.pkcs;

public class PKCSException extends Exception {

    public PKCSException(String message) {
        super(message);
    }
}
