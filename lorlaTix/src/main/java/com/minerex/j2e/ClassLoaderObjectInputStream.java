/*
 * Deserializes objects while resolving each class through a caller-supplied class loader, and
 * falls back to the stream's default lookup when that loader cannot find the class.
 */
package com.minerex.j2e;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ClassLoaderObjectInputStream extends ObjectInputStream {
	private ClassLoader classLoader;

	public ClassLoaderObjectInputStream(InputStream inputStream, ClassLoader loader) throws IOException {
		super(inputStream);
		classLoader = loader;
	}

	protected Class resolveClass(ObjectStreamClass streamClass) throws IOException, ClassNotFoundException {
		try {
			String className = streamClass.getName();
			// Passing false loads the class without running its static initializers; they run when
			// the class is first used.
			return Class.forName(className, false, classLoader);
		} catch (ClassNotFoundException classNotFoundException) {
			return super.resolveClass(streamClass);
		}
	}
}
