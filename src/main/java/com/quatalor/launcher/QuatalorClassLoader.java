/*
 * A URLClassLoader that starts with no URLs and gains jars one at a time through the
 * package-private add, which ServerService.addPath calls when an instance of this class is the
 * JVM's system class loader. With no arguments, its parent is the calling thread's context class
 * loader.
 */
package com.quatalor.launcher;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

public class QuatalorClassLoader extends URLClassLoader 
{

	static {
		// This must run in a static initializer, before any instance exists, so the JVM locks per
		// class name rather than locking the whole loader during concurrent loads.
		ClassLoader.registerAsParallelCapable();
	}

	public QuatalorClassLoader(String name, final ClassLoader parent) {
		super(name, new URL[0], parent);
	}

	public QuatalorClassLoader(final ClassLoader parent) 
	{
		this("classpath", parent);
	}

	public QuatalorClassLoader() 
	{
		this(Thread.currentThread().getContextClassLoader());
	}

	void add(final URL url) {
		addURL(url);
	}

	/**
	 * Walks the parent chain and returns the nearest QuatalorClassLoader, or null at the root; cl
	 * must not be null.
	 */
	public static QuatalorClassLoader findAncestor(ClassLoader cl) 
	{
		do {
			if (cl instanceof QuatalorClassLoader) {
				return (QuatalorClassLoader) cl;
			}
			cl = cl.getParent();
		} while (cl != null);
		return null;
	}

	private void appendToClassPathForInstrumentation(final String jarfile) throws IOException {
		// toRealPath follows links and throws IOException when the file does not exist, so only
		// existing jars are added.
		add(Paths.get(jarfile).toRealPath().toUri().toURL());
	}
}
