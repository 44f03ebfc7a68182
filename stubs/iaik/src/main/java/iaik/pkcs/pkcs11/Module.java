// Stand-in for the IAIK PKCS#11 wrapper's Module: a PKCS#11 library loaded through ipkcs11wrapper.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;

import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11Module;

public class Module {

    public interface SlotRequirement {
        boolean TOKEN_PRESENT = true;
    }

    final PKCS11 pkcs11;

    private Module(PKCS11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    public static Module getInstance(String pkcs11ModulePath) throws IOException {
        return new Module(PKCS11Module.getInstance(pkcs11ModulePath).getPKCS11Module());
    }

    /**
     * The argument is ignored in this stub and C_Initialize always gets null, unlike the IAIK
     * wrapper, which builds the initialise arguments from the InitializeArgs it is given.
     */
    public void initialize(DefaultInitializeArgs args) throws TokenException {
        try {
            pkcs11.C_Initialize(null, true);
        } catch (PKCS11Exception e) {
            // the library stays initialised for this process when it is loaded a second time
            if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
                throw TokenException.of(e);
        }
    }

    public void finalize(Object reserved) throws TokenException {
        try {
            pkcs11.C_Finalize(reserved);
        } catch (PKCS11Exception e) {
            throw TokenException.of(e);
        }
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        try {
            long[] ids = pkcs11.C_GetSlotList(tokenPresent);
            Slot[] slots = new Slot[ids.length];
            for (int i = 0; i < ids.length; i++)
                slots[i] = new Slot(this, ids[i]);
            return slots;
        } catch (PKCS11Exception e) {
            throw TokenException.of(e);
        }
    }

    public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
        try {
            return new Slot(this, pkcs11.C_WaitForSlotEvent(dontBlock ? PKCS11Constants.CKF_DONT_BLOCK : 0, reserved));
        } catch (PKCS11Exception e) {
            throw TokenException.of(e);
        }
    }
}
