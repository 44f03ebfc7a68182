/*
 * Declares native hooks for sending Serializable objects to numbered instances, listing instance
 * ids and registering a callback for received objects, with the native library loaded from the
 * j2e.app.path system property when it is set.
 */
package com.minerex.j2e;

import java.io.Serializable;

public class Instances {
	public static interface ReceiverInterface {
		void onReceive(int instanceId,Serializable object);
	}

	public static native int getFirstInstance();

	public static native int getCurrentInstance();

	public static native int[] getInstances();

	public static void sendObject(Serializable object) {
		// Sends to whatever id the native getFirstInstance reports.
		sendObject(getFirstInstance(), object);
	}

	public static native void sendObject(int instance, Serializable object);

	public static native void flush();

	public static native void setReceiver(ReceiverInterface receiver);

	static {
		String appPath = System.getProperty("j2e.app.path");
		if (appPath != null)
			System.load(appPath);
	}
}
