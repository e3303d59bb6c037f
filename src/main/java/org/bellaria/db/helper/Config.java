package org.bellaria.db.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;

/**
 * The kernel's settings. The home directory is the system property <code>bellaria.home</code>;
 * the settings are read on first use from <code>&lt;home&gt;/conf/bellaria.properties</code>.
 * A key that is unset gives the caller's default.
 */
public class Config {
	private static final Logger logger = Logger.getLogger(Config.class);

	public static final String HOME_PROPERTY = "bellaria.home";
	public static final String CONFIG_FILE = "conf" + File.separator + "bellaria.properties";
	/** The database directory; relative paths are taken from the home directory. */
	public static final String DB_DIRECTORY = "db.directory";

	private static Properties props = null;

	private static synchronized Properties load() {
		if (props == null) {
			props = new Properties();
			File f = new File(getDbHome(), CONFIG_FILE);
			if (f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					props.load(in);
				} catch (IOException e) {
					logger.error(new BellaRiaException(190001, f.getPath() + ": " + e));
				}
			}
		}
		return props;
	}

	/** The home directory, or the working directory when <code>bellaria.home</code> is unset. */
	public static String getDbHome() {
		String home = System.getProperty(HOME_PROPERTY);
		return home == null ? System.getProperty("user.dir") : home;
	}

	public static String getConfig(String key) {
		String v = load().getProperty(key);
		return v == null ? null : v.trim();
	}

	public static String getConfig(String key, String def) {
		String v = getConfig(key);
		return v == null ? def : v;
	}

	public static boolean getConfig(String key, boolean def) {
		String v = getConfig(key);
		return v == null ? def : "true".equalsIgnoreCase(v);
	}

	public static int getConfig(String key, int def) {
		String v = getConfig(key);
		try {
			return v == null ? def : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			logger.error("Setting " + key + " is not a number: " + v);
			return def;
		}
	}

	public static int getConfigAsInt(String key, int def) {
		return getConfig(key, def);
	}

	public static boolean getConfigAsBoolean(String key) {
		return getConfig(key, false);
	}

	/**
	 * The directory of the current database: B-tree files go there and the log under its
	 * <code>datalog</code>. It is the setting <code>db.directory</code>, by default
	 * <code>&lt;home&gt;/data</code>.
	 */
	public static String getCurrentDBDirectory() throws BellaRiaException {
		if (System.getProperty(HOME_PROPERTY) == null) {
			throw new BellaRiaException(200012, "Set the system property " + HOME_PROPERTY + ".");
		}
		File dir = new File(getConfig(DB_DIRECTORY, "data"));
		if (!dir.isAbsolute()) {
			dir = new File(getDbHome(), dir.getPath());
		}
		return dir.getAbsolutePath();
	}
}
