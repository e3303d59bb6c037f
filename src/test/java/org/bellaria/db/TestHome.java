package org.bellaria.db;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fresh kernel homes and child JVMs for the tests.
 */
public class TestHome {

	/**
	 * A new home with the settings in conf/bellaria.properties and an empty data/; bellaria.home
	 * is set to it for this JVM (the kernel reads it once, when its classes load).
	 */
	public static File make(String settings) {
		try {
			File home = Files.createTempDirectory("bhome").toFile();
			new File(home, "conf").mkdirs();
			new File(home, "data").mkdirs();
			Files.write(new File(home, "conf/bellaria.properties").toPath(), settings.getBytes());
			System.setProperty("bellaria.home", home.getPath());
			return home;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs main.main(args) in a new JVM on this JVM's class path and home. */
	public static ProcessBuilder jvm(Class main, String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dbellaria.home=" + System.getProperty("bellaria.home"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd);
	}
}
