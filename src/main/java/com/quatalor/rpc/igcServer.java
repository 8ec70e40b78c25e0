package com.quatalor.rpc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class igcServer {

	/**
	 * Reads the boot configuration, a key=value properties file; a file that can't be read throws.
	 */
	public static Map<String,String> GetBootConfig(File file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		Map<String,String> config = new HashMap<String, String>();
		for (String key : props.stringPropertyNames()) {
			config.put(key, props.getProperty(key));
		}
		return config;
	}
}
