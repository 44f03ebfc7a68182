// Stand-in for the IAIK PKCS#11 wrapper's Slot.
package iaik.pkcs.pkcs11;

public class Slot {

    final Module module;
    private final long slotID;

    Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public long getSlotID() {
        return slotID;
    }

    public Token getToken() {
        return new Token(this);
    }

    @Override
    public boolean equals(java.lang.Object other) {
        return other instanceof Slot && ((Slot) other).slotID == slotID;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(slotID);
    }
}
