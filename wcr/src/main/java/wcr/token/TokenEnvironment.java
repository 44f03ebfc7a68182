/*
 * Loads a PKCS#11 driver through the IAIK wrapper, finds the first slot that holds a token, keeps
 * it as the active slot, and waits on slot events to notice insertion or removal. installDll
 * downloads a named library into %windir%\system32, and only over https. FindAvailableDriverToken
 * lists which names from WcrAppletConst.ProviderDll are present there. LoadDll has to succeed
 * first, because until then module is null and ConnectToken, isTokenOnSlot and both listeners
 * return null or false. ConnectToken and isTokenOnSlot set ActiveSlot, which TokenRemoveListener
 * compares with the slot that an event names.
 */
package wcr.token;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import lorlaTix.token.Token;
import wcr.applet.WcrAppletConst;

public class TokenEnvironment 
{
	/**
	 * The slot whose token was last found or set, or null when none is tracked;
	 * TokenRemoveListener matches events against it.
	 */
	private Slot ActiveSlot;
	private Module module;
	
	public static void installDll(String DllName,String ServerProtocol) {
	// the dll is stored in %windir%\system32\
		String file_sep = System.getProperty("file.separator");
		try {
			File systemDir = new File(System.getenv("windir") + "\\system32");
			File target = new File(System.getenv("windir")
					+ "\\system32" + file_sep + DllName);
			// The canonical form resolves separators and ".." inside DllName. A name such as
			// "sub\x.dll" gets the parent system32\sub, which is not system32, so nothing is
			// downloaded.
			File targetParent = target.getCanonicalFile().getParentFile();
			// native code is fetched only over https, which authenticates the server
			if (targetParent == null
					|| !targetParent.equals(systemDir.getCanonicalFile())
					|| !"https".equals(ServerProtocol))
				return;
			// The host and the path prefix are fixed, so only DllName, appended after
			// /wee/iaikDll/, varies, and the protocol is known to be https here.
			URL u = new URL(ServerProtocol + "://" + "wcm.tokenvendor.example" + "/" + "wee" + "/iaikDll" + "/"  + DllName);
			InputStream is = u.openStream();
			// Listing the already opened stream as a resource closes it as well, even when opening
			// the output file throws.
			try (is; FileOutputStream fos = new FileOutputStream(target)) {
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read reports the end of the stream.
				while ((len = is.read(buf)) > 0)
					fos.write(buf, 0, len);
			} catch (IOException e) {
				// a broken download leaves no part of a library to be taken as installed
				target.delete();
				throw e;
			}
		} catch (IOException e) {
			// Every failure, including the rethrown copy error, is only printed, so the caller
			// cannot tell whether the library was installed.
			e.printStackTrace();
		}
	}

	public ArrayList<String> FindAvailableDriverToken()
	{
		ArrayList<String>AvailableDll=new ArrayList<String>();
		// Names are checked in array order, so the list keeps that order and holds only the files
		// present in system32; it is empty when none is present.
		for (int c = 0; c < WcrAppletConst.ProviderDll.length; c++) 
		{
			File file = new File(System.getenv("windir") + "\\system32\\"
					+ WcrAppletConst.ProviderDll[c]);
			if (file.exists()) 
			{
				System.out.println(WcrAppletConst.ProviderDll[c]); 
				AvailableDll.add(WcrAppletConst.ProviderDll[c]);
			}
		}
		return AvailableDll;
	}

	// module stays null while no driver has loaded: the calls below then see no token and no event
	public void LoadDll(String ProviderDll)
	{
			try 
			{
				// getInstance loads the native library and initialize must follow before any slot
				// call. Errors are printed, not thrown, so a caller learns of a failure only when
				// later calls return null or false.
				module = Module.getInstance(ProviderDll);
				module.initialize(new DefaultInitializeArgs());
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			catch (TokenException e)
			{
				e.printStackTrace();
			}
	}
	
	public Token ConnectToken()
	{
		try 
		{
			try
			{
				// Pauses one second before reading the slots; an interrupt is printed and the
				// query still goes ahead.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			if (module == null)
				return null;
			// Passing true asks only for slots with a token present; when several hold one, the
			// first becomes active.
			Slot[] slotsWithToken = module.getSlotList(true);
			if (slotsWithToken.length < 1) 
				return null;
			ActiveSlot = slotsWithToken[0];
			return new Token(ActiveSlot);
		} 
		catch (TokenException e) 
		{
			// A token error is reported the same way as an empty slot list: no token.
			return null;
		}
	}

	// Blocks until a slot event occurs and reports whether it concerns the active slot
	public boolean TokenRemoveListener()
	{
		try 
		{
			if (module == null)
				return false;
			// Any slot event wakes this call, and an event on a reader other than the active one
			// gives false.
			Slot slot = module.waitForSlotEvent(false, null);
			
			if (this.ActiveSlot.equals(slot)) 
			{
				System.out.println("same tokken");
				return true;
			} 
			else 
			{	
				System.out.println("not same");
				return false;
			}
		} 
		catch (TokenException e) 
		{
			return false;
		}
	}

	public boolean TokenInsertListener()
	{
		try 
		{
			if (module == null)
				return false;
			// Returns true for any event on any slot, insertion or removal alike, without checking
			// that a token is now present.
			module.waitForSlotEvent(false, null);
			return true;
		} 
		catch (TokenException e) 
		{
			return false;
		}
	}

	public void ClearSlotActive()
	{
		this.ActiveSlot = null;
	}

	public boolean isSlotActive() 
	{
		if (this.ActiveSlot != null) 
			return true;
		else 
			return false;
	}

	public void SetSlotActive(Slot sl)
	{
		this.ActiveSlot = sl;
	}

	/**
	 * Besides answering, it makes the first token-bearing slot the active one.
	 */
	public boolean isTokenOnSlot() 
	{
		try 
		{
			if (module == null)
				return false;
			Slot[] slotsWithToken = module.getSlotList(true);
			if (slotsWithToken.length > 0) 
			{
				System.out.println("slot with token");
				SetSlotActive(slotsWithToken[0]);
				return true;
			}
		} 
		catch (TokenException e)
		{
			return false;
		}
		
		return false;
	}

	public void DestroyModule()
	{
		try
		{
			// Any failure is ignored, so this may be called whether or not LoadDll succeeded.
			module.finalize(null);
		}
		catch(Throwable ex)
		{}
	}
	
}
