// Stand-in for the IAIK PKCS#11 wrapper's TokenInfo: the blank-padded texts come trimmed.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    public String getLabel() {
        return new String(info.label).trim();
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID).trim();
    }

    public String getSerialNumber() {
        return new String(info.serialNumber).trim();
    }

    public boolean isUserPinLocked() {
        return (info.flags & PKCS11Constants.CKF_USER_PIN_LOCKED) != 0;
    }
}
