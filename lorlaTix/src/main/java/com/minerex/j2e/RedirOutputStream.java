package com.minerex.j2e;

import java.io.IOException;
import java.io.OutputStream;

public class RedirOutputStream extends OutputStream
{
	// native handle, accessed by name from native code
	protected long h = 0;
	/**
	 * Each byte costs one native call, because OutputStream's array writes loop over this method.
	 */
	public native void write(int b) throws IOException;
	static
	{
		String appPath = System.getProperty("j2e.app.path");
		if (appPath != null)
			System.load(appPath);
	}
}
