// Stand-in for IAIK-JCE's KeyUsage, handing on to BouncyCastle: bit i of the value is key usage bit i
// (0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 3 dataEncipherment, ... 8 decipherOnly).
package iaik.x509.extensions;

public class KeyUsage {

    public final org.bouncycastle.asn1.x509.KeyUsage keyUsage;

    public KeyUsage(int usage) {
        int bits = 0;
        for (int i = 0; i < 9; i++)
            if ((usage >> i & 1) != 0)
                bits |= i < 8 ? 1 << (7 - i) : 1 << 15;
        keyUsage = new org.bouncycastle.asn1.x509.KeyUsage(bits);
    }
}
