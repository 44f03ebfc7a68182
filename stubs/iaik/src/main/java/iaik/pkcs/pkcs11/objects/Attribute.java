// Stand-in for the IAIK PKCS#11 wrapper's attribute types: one PKCS#11 attribute of an object or template.
package iaik.pkcs.pkcs11.objects;

import java.nio.charset.StandardCharsets;

public class Attribute {

    final long type;
    java.lang.Object value;
    boolean present;

    Attribute(long type) {
        this.type = type;
    }

    private void set(java.lang.Object value) {
        this.value = value;
        present = value != null;
    }

    public void setBooleanValue(Boolean value) {
        set(value);
    }

    public void setLongValue(Long value) {
        set(value);
    }

    public void setByteArrayValue(byte[] value) {
        set(value);
    }

    public void setCharArrayValue(char[] value) {
        set(value);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    @Override
    public String toString() {
        if (value instanceof char[])
            return new String((char[]) value);
        if (value instanceof byte[])
            return new String((byte[]) value, StandardCharsets.UTF_8);
        return String.valueOf(value);
    }
}
