/*
 * Wraps one cached splash screen, preferring java.awt.SplashScreen reached by reflection and
 * otherwise asking native code for one. getSplashScreen fills the static self field, and autoClose
 * and close then either drive the AWT splash or delegate to native methods. The auto-close timer
 * and its pending task are static, so every call shares them.
 */
package com.minerex.j2e;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public final class SplashScreen {
	// self is the SplashScreen object
	private static SplashScreen self = null;
	private static Timer autoCloseTimer = null;
	private static TimerTask autoCloseTask = null;

	// awtSplash is the java.awt.SplashScreen instance
	private Object awtSplash = null;

	public static SplashScreen getSplashScreen() {
		if (self != null)
			return self;
		// try java.awt.SplashScreen first
		try {
			// Loading by name through reflection means a runtime without java.awt.SplashScreen
			// only throws here, and that exception is swallowed; both that case and a null AWT
			// splash fall through to the native lookup.
			Class clazz = ClassLoader.getSystemClassLoader().loadClass("java.awt.SplashScreen");
			if (clazz != null) {
				Method method = clazz.getMethod("getSplashScreen");
				Object object = method.invoke(null);
				if (object != null) {
					self = new SplashScreen();
					self.awtSplash = object;
					return self;
				}
			}
		} catch (Exception e) {
		}
		// A null native result leaves self null, so the next call tries both lookups again.
		return self = nativeGetSplashScreen();
	}

	// set auto-close and delay
	public synchronized void autoClose(int delay) {
		if (awtSplash != null) {
			// A positive delay cancels any pending close and schedules a new one, zero closes at
			// once, and a negative delay cancels the whole timer.
			if (delay > 0) {
				if (autoCloseTask != null)
					autoCloseTask.cancel();
				if (autoCloseTimer == null)
					autoCloseTimer = new Timer(true);
				autoCloseTimer.schedule(autoCloseTask = new TimerTask() {
					public void run() {
						close();
					}
				}, delay);
			} else if (delay == 0)
				close();
			else if (autoCloseTimer != null) {
				autoCloseTimer.cancel();
				autoCloseTimer = null;
			}
		} else
			nativeAutoClose(delay);
	}

	// close splash screen
	public synchronized void close() {
		if (awtSplash != null) {
			if (autoCloseTimer != null) {
				autoCloseTimer.cancel();
				autoCloseTimer = null;
			}
			try {
				Method method = awtSplash.getClass().getMethod("close");
				method.invoke(awtSplash);
			} catch (Exception e) {
			}
		} else
			nativeClose();
	}

	// native functions
	protected static native SplashScreen nativeGetSplashScreen();

	protected native void nativeAutoClose(int delay);

	protected native void nativeClose();

	static {
		String appPath = System.getProperty("j2e.app.path");
		if (appPath != null) {
			System.load(appPath);
		}
	}
}
