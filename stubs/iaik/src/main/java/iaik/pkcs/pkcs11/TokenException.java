// Stand-in for the IAIK PKCS#11 wrapper's TokenException: the message is the PKCS#11 return name
// (CKR_PIN_INCORRECT, ...) and the encapsulated exception is the cause.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class TokenException extends Exception {

    public TokenException(String message, Exception cause) {
        super(message, cause);
    }

    static TokenException of(iaik.pkcs.pkcs11.wrapper.PKCS11Exception e) {
        return new TokenException(PKCS11Constants.ckrCodeToName(e.getErrorCode()), e);
    }

    public Exception getEncapsulatedException() {
        return (Exception) getCause();
    }
}
