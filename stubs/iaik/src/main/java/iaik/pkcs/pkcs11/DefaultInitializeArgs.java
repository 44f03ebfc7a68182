// Stand-in for the IAIK PKCS#11 wrapper's DefaultInitializeArgs: C_Initialize with default arguments.
package iaik.pkcs.pkcs11;

public class DefaultInitializeArgs {
}
