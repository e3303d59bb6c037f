/*
 * Fixed set of known operating systems, each with a display name and a flag for Unix-like
 * behaviour. getCurrentOS lower-cases the os.name system property, picks the first entry of ALL_OS
 * whose lower-cased name is a substring of it, and caches that choice; when none matches it caches
 * a new non-Unix-like entry named after the property itself. isWindows and isWindows9x then test
 * the chosen name.
 */
package org.bellaria.db.helper;

/**
 * An enumeration of common operating system types.
 */
public final class OperatingSystem {
	public static final OperatingSystem OS_AIX = new OperatingSystem("AIX",
			true);
	public static final OperatingSystem OS_DIGIT_UNIX = new OperatingSystem(
			"Digital Unix", true);
	public static final OperatingSystem OS_FREE_BSD = new OperatingSystem(
			"FreeBSD", true);
	public static final OperatingSystem OS_HP_UX = new OperatingSystem("HP_UX",
			true);
	public static final OperatingSystem OS_IRIX = new OperatingSystem("Irix",
			true);
	public static final OperatingSystem OS_LINUX = new OperatingSystem("Linux",
			true);
	public static final OperatingSystem OS_MAC = new OperatingSystem("Mac OS",
			true);
	public static final OperatingSystem OS_MPE_IX = new OperatingSystem(
			"MPE/iX", false);
	public static final OperatingSystem OS_NETWARE = new OperatingSystem(
			"Netware", false);
	public static final OperatingSystem OS_OS2 = new OperatingSystem("OS/2",
			false);
	public static final OperatingSystem OS_SOLARIS = new OperatingSystem(
			"Solaris", true);
	public static final OperatingSystem OS_WIN2000 = new OperatingSystem(
			"Windows 2000", false);
	public static final OperatingSystem OS_WIN95 = new OperatingSystem(
			"Windows 95", false);
	public static final OperatingSystem OS_WIN98 = new OperatingSystem(
			"Windows 98", false);
	public static final OperatingSystem OS_WINNT = new OperatingSystem(
			"Windows NT", false);
	public static final OperatingSystem OS_WINXP = new OperatingSystem(
			"Windows XP", false);

	/**
	 * Order decides the result, since the first substring match wins: "Mac OS X" contains "mac os"
	 * and so maps to OS_MAC.
	 */
	public static final OperatingSystem[] ALL_OS = { OS_AIX, OS_DIGIT_UNIX,
			OS_FREE_BSD, OS_HP_UX, OS_IRIX, OS_LINUX, OS_MAC, OS_MPE_IX,
			OS_NETWARE, OS_OS2, OS_SOLARIS, OS_WIN2000, OS_WIN95, OS_WIN98,
			OS_WINNT, OS_WINXP };

	private String name;

	private boolean unixlike;

	private OperatingSystem(String name, boolean unixlike) {
		this.name = name;
		this.unixlike = unixlike;
	}

	/**
	 * Filled on the first getCurrentOS call; that method is synchronized so concurrent first calls
	 * set it only once.
	 */
	private static OperatingSystem currentOS;

	public static synchronized OperatingSystem getCurrentOS() {
		if (currentOS == null) {
			String osStr = System.getProperty("os.name");
			int i = 0;
			for (; i < ALL_OS.length; i++) {
				OperatingSystem os = ALL_OS[i];
				if (osStr.toLowerCase().indexOf(os.name.toLowerCase()) >= 0) {
					currentOS = os;
					break;
				}
			}

			if (currentOS == null) {
				// Example: "Windows 10" contains none of the listed names, so it becomes a new
				// entry with unixlike false, and isWindows still returns true because the name
				// contains "win".
				currentOS = new OperatingSystem(osStr, false);
			}
		}
		return currentOS;
	}

	public boolean isWindows() {
		return name.toLowerCase().indexOf("win") >= 0;
	}

	public boolean isWindows9x() {
		return name.indexOf("Windows 9") >= 0;
	}

	public boolean isUnixLike() {
		return unixlike;
	}
}
