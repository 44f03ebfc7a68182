// Stand-in for the IAIK PKCS#11 wrapper's objects.Object: a PKCS#11 object, or a template of one,
// holding the attributes its subclasses name.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class Object {

    private final Map<Long, Attribute> attributes = new LinkedHashMap<>();
    private long objectHandle = -1;

    protected Object(long objectClass) {
        attribute(PKCS11Constants.CKA_CLASS).setLongValue(objectClass);
    }

    protected Attribute attribute(long type) {
        return attributes.computeIfAbsent(type, Attribute::new);
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    public Attribute getToken() { return attribute(PKCS11Constants.CKA_TOKEN); }
    public Attribute getPrivate() { return attribute(PKCS11Constants.CKA_PRIVATE); }
    public Attribute getLabel() { return attribute(PKCS11Constants.CKA_LABEL); }
    public Attribute getId() { return attribute(PKCS11Constants.CKA_ID); }

    /** The attributes that are set, as a PKCS#11 template. */
    public CK_ATTRIBUTE[] toTemplate() {
        List<CK_ATTRIBUTE> template = new ArrayList<>();
        for (Attribute a : attributes.values()) {
            if (a.present) {
                CK_ATTRIBUTE ck = new CK_ATTRIBUTE();
                ck.type = a.type;
                ck.pValue = a.value;
                template.add(ck);
            }
        }
        return template.toArray(new CK_ATTRIBUTE[0]);
    }

    /** Reads the object of that handle as the kind of the template; attributes the token refuses stay unset. */
    public static Object read(PKCS11 pkcs11, long session, long handle, Object kind) throws TokenException {
        // Only the attributes the kind's constructor created are fetched, one C_GetAttributeValue
        // each; the IAIK wrapper reads every attribute its class defines.
        Object object;
        try {
            object = kind.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new TokenException(e.toString(), e);
        }
        object.objectHandle = handle;
        for (Attribute a : object.attributes.values()) {
            CK_ATTRIBUTE[] ck = { new CK_ATTRIBUTE() };
            ck[0].type = a.type;
            try {
                pkcs11.C_GetAttributeValue(session, handle, ck, true);
                a.value = ck[0].pValue;
                a.present = a.value != null;
            } catch (PKCS11Exception e) {
                a.present = false;
            }
        }
        return object;
    }
}
