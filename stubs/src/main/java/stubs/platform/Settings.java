// Stand-in for the platform's settings store: one properties file, named by the system property "settings.file".
package stubs.platform;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Settings {
	private static Properties properties;

	public static synchronized Properties properties() {
		if (properties == null) {
			properties = new Properties();
			String file = System.getProperty("settings.file", "settings.properties");
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException("settings file " + file + " can't be read", e);
			}
		}
		return properties;
	}

	public static String get(String key, String defaultValue) {
		return properties().getProperty(key, defaultValue).trim();
	}
}
