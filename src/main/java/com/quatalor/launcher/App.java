package com.quatalor.launcher;

public class App {

	/**
	 * The loader of the launcher's own classes; ServerService asks it for the classpath root.
	 */
	public ClassLoader getClassLoader() {
		return App.class.getClassLoader();
	}
}
