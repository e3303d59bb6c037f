package org.bellaria.db.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.bellaria.db.DbEnvironment;

public class NativeUtils {
	/**
	 * Get free space of the directory in kilobytes, or -1 if it can't be read.
	 */
	public static long getDiskFreeSpace(String tmpDir) {
		long freeSpace = -1L;

		// Empty input throws instead of returning -1, unlike every failure after this check.
		if ((tmpDir == null) || (tmpDir.length() == 0)) {
			throw new IllegalArgumentException("tmpDir is empty");
		}

		String dfcmd = "";
		if (DbEnvironment.OS.isWindows()) {
			dfcmd = DbEnvironment.DB_HOME + File.separator + "bin"
					+ File.separator + "df.exe -k " + tmpDir;
		} else if (DbEnvironment.OS == OperatingSystem.OS_AIX) {
			// The path is the shell's $1, one df argument that the shell does not expand. The tail
			// and awk stages keep only the fourth column of the last output line.
			dfcmd = "df -k -I " + "\"$1\""
					+ " | tail -1 | awk '{print $4}'";
		} else if (DbEnvironment.OS.isUnixLike()) {
			dfcmd = "df -k " + "\"$1\""
					+ " | tail -1 | awk '{print $4}'";
		}

		String line;
		Process process = null;
		try {
			// The Unix command is a pipeline, so it runs in a shell, which gets tmpDir as $1.
			process = DbEnvironment.OS.isWindows() ? Runtime.getRuntime().exec(dfcmd)
					: Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", dfcmd, "sh", tmpDir});
			if (process == null) {
				return -1;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			line = null;
			String retStr = null;
			// Only the last line of output is kept.
			while ((line = in.readLine()) != null) {
				retStr = line;
			}
			if (retStr == null) {
				return -1;
			}

			// Non-numeric output makes parseLong throw, and the catch turns that into -1.
			freeSpace = Long.parseLong(retStr);
		} catch (Exception e) {
			freeSpace = -1;
		} finally {
			// Also closes the process's streams, so the reader is released too.
			if (process != null) {
				process.destroy();
			}
		}

		return freeSpace;
	}
}
