// Stand-in for the IAIK PKCS#11 wrapper's Session: each call is the PKCS#11 function of that name.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.Object;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.List;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class Session {

    public interface UserType {
        long USER = PKCS11Constants.CKU_USER;
    }

    private final PKCS11 pkcs11;
    private final long handle;

    Session(PKCS11 pkcs11, long handle) {
        this.pkcs11 = pkcs11;
        this.handle = handle;
    }

    private interface Call<T> {
        T run() throws PKCS11Exception;
    }

    private static <T> T call(Call<T> call) throws TokenException {
        try {
            return call.run();
        } catch (PKCS11Exception e) {
            throw TokenException.of(e);
        }
    }

    private static CK_MECHANISM mechanism(Mechanism mechanism) {
        CK_MECHANISM ck = new CK_MECHANISM();
        ck.mechanism = mechanism.code;
        return ck;
    }

    public void login(long userType, char[] pin) throws TokenException {
        call(() -> { pkcs11.C_Login(handle, userType, pin, true); return null; });
    }

    public void logout() throws TokenException {
        call(() -> { pkcs11.C_Logout(handle); return null; });
    }

    public KeyPair generateKeyPair(Mechanism mechanism, Object publicKeyTemplate, Object privateKeyTemplate)
            throws TokenException {
        long[] keys = call(() -> pkcs11.C_GenerateKeyPair(handle, mechanism(mechanism),
                publicKeyTemplate.toTemplate(), privateKeyTemplate.toTemplate(), true));
        return new KeyPair(Object.read(pkcs11, handle, keys[0], publicKeyTemplate),
                Object.read(pkcs11, handle, keys[1], privateKeyTemplate));
    }

    public void signInit(Mechanism mechanism, Object key) throws TokenException {
        call(() -> { pkcs11.C_SignInit(handle, mechanism(mechanism), key.getObjectHandle(), true); return null; });
    }

    public byte[] sign(byte[] data) throws TokenException {
        return call(() -> pkcs11.C_Sign(handle, data));
    }

    public Object createObject(Object template) throws TokenException {
        long created = call(() -> pkcs11.C_CreateObject(handle, template.toTemplate(), true));
        return Object.read(pkcs11, handle, created, template);
    }

    private Object findTemplate;

    public void findObjectsInit(Object template) throws TokenException {
        findTemplate = template;
        call(() -> { pkcs11.C_FindObjectsInit(handle, template.toTemplate(), true); return null; });
    }

    /**
     * Each found object takes its Java class from the template given to findObjectsInit, not from
     * the token; the IAIK wrapper picks the class from the object's CKA_CLASS.
     */
    public Object[] findObjects(int maxObjectCount) throws TokenException {
        long[] found = call(() -> pkcs11.C_FindObjects(handle, maxObjectCount));
        List<Object> objects = new ArrayList<>();
        for (long h : found)
            objects.add(Object.read(pkcs11, handle, h, findTemplate));
        return objects.toArray(new Object[0]);
    }

    public void findObjectsFinal() throws TokenException {
        call(() -> { pkcs11.C_FindObjectsFinal(handle); return null; });
    }
}
