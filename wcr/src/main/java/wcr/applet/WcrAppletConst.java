/*
 * Constants for the server host name and the native token library file names.
 */
package wcr.applet;

public class WcrAppletConst {

	public static final String WcrServerDomainName = "auth.example";
	public static final String PKCS11WrapperDLL[] = {
		"pkcs11wrapper.dll",
		"jpkcs11.dll"
	};
	public static final String ProviderDll[] = {
		"eTPKCS11.dll",
		"dkck201.dll"
	};
	
}
