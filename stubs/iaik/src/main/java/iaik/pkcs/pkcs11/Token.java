// Stand-in for the IAIK PKCS#11 wrapper's Token.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class Token {

    private final Slot slot;

    protected Token(Slot slot) {
        this.slot = slot;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        try {
            return new TokenInfo(slot.module.pkcs11.C_GetTokenInfo(slot.getSlotID()));
        } catch (PKCS11Exception e) {
            throw TokenException.of(e);
        }
    }

    /**
     * The notify argument is dropped and C_OpenSession gets null, so no callbacks reach it; the
     * IAIK wrapper hands it on.
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0)
                | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
        try {
            return new Session(slot.module.pkcs11, slot.module.pkcs11.C_OpenSession(slot.getSlotID(), flags, application, null));
        } catch (PKCS11Exception e) {
            throw TokenException.of(e);
        }
    }
}
