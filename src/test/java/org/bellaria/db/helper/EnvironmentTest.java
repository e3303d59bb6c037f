/*
 * Copies the shipped home directory into a temporary one and appends settings to its properties
 * file. It then points bellaria.home at the copy before any kernel class reads it. The tests check
 * DbEnvironment, Config, VersionReader, OperatingSystem and NativeUtils against that copy, with
 * several expected values taken from the shipped files themselves.
 */
package org.bellaria.db.helper;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.bellaria.db.DbEnvironment;
import org.bellaria.db.exception.BellaRiaException;
import org.junit.BeforeClass;
import org.junit.Test;

/** DbEnvironment, Config, VersionReader, OperatingSystem and NativeUtils on a copy of the shipped home. */
public class EnvironmentTest {
	static File home;

	@BeforeClass
	public static void makeHome() throws Exception {
		home = Files.createTempDirectory("bhome").toFile();
		FileUtil.copyDirectory("home", home.getPath());
		try (FileWriter w = new FileWriter(new File(home, "conf/bellaria.properties"), true)) {
			// The appended lines use mixed case and spacing that must still parse as true; the
			// port "x" is not a number, and the test expects AXIS2_PORT to stay 8282.
			w.write("server.mode = Production\nserver.readonly=TRUE\nbellaria.axis2.port=x\n");
		}
		System.setProperty("bellaria.home", home.getPath());
	}

	@Test
	public void settingsComeFromTheHome() throws Exception {
		assertEquals(home.getPath(), DbEnvironment.DB_HOME);
		assertTrue(DbEnvironment.IS_PRODUCTION);
		assertTrue(DbEnvironment.READ_ONLY);
		assertEquals(8282, DbEnvironment.AXIS2_PORT);
		assertEquals(new File(home, "data").getPath() + File.separator, DbEnvironment.getDataHome());
		assertEquals(5, Config.getConfig("checkpoint.mins", 0));
		assertEquals(8, Config.getConfigAsInt("bellaria.db.pagesize", 0));
		assertNull(Config.getConfig("mail.to"));

		// Without bellaria.home, getCurrentDBDirectory throws with code 200012; the finally puts
		// the property back for the other tests.
		System.clearProperty("bellaria.home");
		try {
			Config.getCurrentDBDirectory();
			fail();
		} catch (BellaRiaException e) {
			assertEquals(200012, e.getErrorCode());
		} finally {
			System.setProperty("bellaria.home", home.getPath());
		}
	}

	@Test
	public void versionComesFromTheHome() {
		assertEquals("BellaRia Database 0.1", VersionReader.getProductName());
		assertEquals("0.1", VersionReader.getVersionNumber());
		assertEquals("1", VersionReader.getBuildNumber());
		assertEquals("unknown user", VersionReader.getUserName());
	}

	@Test
	public void knowsTheSystemAndItsFreeSpace() {
		OperatingSystem os = OperatingSystem.getCurrentOS();
		assertSame(OperatingSystem.OS_LINUX, os);
		assertTrue(os.isUnixLike() && !os.isWindows() && !os.isWindows9x());

		long kb = NativeUtils.getDiskFreeSpace(home.getPath());
		long usable = home.getUsableSpace() / 1024;
		// NativeUtils answers in kilobytes. The allowed gap is 5% of the usable space plus 1024
		// KB, because free space can change between the two reads.
		assertTrue(kb + " KB, usable " + usable, Math.abs(kb - usable) < usable / 20 + 1024);
		assertEquals(-1, NativeUtils.getDiskFreeSpace(new File(home, "none").getPath()));
		// A directory name containing a dollar sign must still get a positive answer, while a path
		// that doesn't exist gives -1.
		File cost = new File(home, "cost$5");
		assertTrue(cost.mkdir() && NativeUtils.getDiskFreeSpace(cost.getPath()) > 0);
	}
}
