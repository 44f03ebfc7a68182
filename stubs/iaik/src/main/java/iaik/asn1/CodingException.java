// Stand-in for IAIK-JCE's CodingException.
package iaik.asn1;

public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }
}
