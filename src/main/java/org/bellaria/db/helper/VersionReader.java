package org.bellaria.db.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class VersionReader
{

	/* versions */
	public static final String V3_0 = "3.0";
	public static final String V3_0_1 = "3.0.1";
	public static final String V3_1 = "3.1";
	public static final String V3_1_1 = "3.1.1";
	public static final String V3_2 = "3.2";
	public static final String V3_3 = "3.3";
	public static final String V3_5 = "3.5";
	public static final String V3_6 = "3.6";
	public static final String V3_7 = "3.7";
	public static final String V4_0 = "4.0";
	public static final String V4_1 = "4.1";

	private static final String VERSION_FILE_NAME = "version.txt";

	/**
	 * Returns the product name, i.e. the trimmed text between the first ':' and the first line break
	 * of the version file.
	 */
	public static String getProductName()
	{

		// Only the first line counts: the ':' must come after its first character and before the
		// first '\n'. For example, "Product: Server 4.1\n" gives "Server 4.1". A trailing '\r' is
		// removed by trim().
		String productName = null;
		String versionString = readFile();
		if (versionString == null)
		{
			return null;
		}

		int leftIndex;
		int rightIndex;
		leftIndex = versionString.indexOf(':');
		rightIndex = versionString.indexOf('\n');
		if (leftIndex > 0 && rightIndex > 0 && rightIndex > leftIndex)
		{
			productName = versionString.substring(leftIndex + 1, rightIndex);
		}
		if (productName != null)
		{
			return productName.trim();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the version number.
	 */
	public static String getVersionNumber()
	{

		String versionNumber = null;
		String productName = getProductName();
		if (productName == null)
		{
			return null;
		}

		// returns the last word in the product name which in fact corresponds to
		// the version number.
		int spaceIndex;
		// The version is the text after the last space. For example, "Server 4.1" gives "4.1". The
		// name has already been trimmed, so a name without a space gives null.
		spaceIndex = productName.lastIndexOf(' ');
		if (spaceIndex > 0)
		{
			versionNumber = productName.substring(spaceIndex);
		}
		if (versionNumber != null)
		{
			return versionNumber.trim();
		}
		else
		{
			return null;
		}

	}

	/**
	 * Returns the build number.
	 */
	public static String getBuildNumber()
	{

		String buildNumber = null;
		String versionString = readFile();
		if (versionString == null)
		{
			return null;
		}

		int leftIndex;
		int rightIndex;
		// Uses the first '(' and first ')' anywhere in the file. For example, "Server 4.1 (1234)"
		// gives "1234". The result is null if '(' is the very first character or ')' comes before
		// it.
		leftIndex = versionString.indexOf('(');
		rightIndex = versionString.indexOf(')');
		if (leftIndex > 0 && rightIndex > 0 && rightIndex > leftIndex)
		{
			buildNumber = versionString.substring(leftIndex + 1, rightIndex);
		}
		if (buildNumber != null)
		{
			return buildNumber.trim();
		}
		else
		{
			return null;
		}

	}

	/**
	 * Returns the start of the version file in the bellaria.home directory. Returns null if the
	 * property is unset, the file is missing or empty, or reading fails.
	 */
	private static String readFile()
	{

		String bellaRiaHome = System.getProperty("bellaria.home");
		if (bellaRiaHome == null)
		{
			return null;
		}
		String fileSeparator = System.getProperty("file.separator");
		String versionFilePath;

		// Avoids a doubled separator when bellaria.home already ends with one.
		if (bellaRiaHome.endsWith(fileSeparator))
			versionFilePath = bellaRiaHome + VERSION_FILE_NAME;
		else
			versionFilePath = bellaRiaHome + fileSeparator + VERSION_FILE_NAME;

		FileInputStream in = null;
		String versionString = null;
		try
		{
			File versionFile = new File(versionFilePath);
			if (versionFile.exists())
			{
				byte[] buffer = new byte[1024];
				in = new FileInputStream(versionFile);
				// Only what this single read returns is used, at most 1024 bytes, decoded with the
				// platform default charset.
				int count = in.read(buffer);
				if (count > 0)
				{
					versionString = new String(buffer, 0, count);
				}
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		return versionString;
	}

	public static String getUserName()
	{
		return getVersionValue("userName", "unknown user");
	}

	public static String getUserCompany()
	{
		return getVersionValue("companyName", "unknown company");
	}

	static String getVersionValue(String key, String defaultValue)
	{
		String versionString = readFile();
		if (versionString == null)
		{
			return defaultValue;
		}

		// Runs of delimiters collapse and tokens are not trimmed, so the key must equal a whole
		// token. For example, "userName=x" yields "x" but "userName = x" does not match. With
		// nothing after '=', the next token found is returned.
		StringTokenizer token = new StringTokenizer(versionString, "=\n\r", false);
		while (token.hasMoreTokens())
		{
			String block = token.nextToken();
			if (block.equals(key) && token.hasMoreTokens())
			{
				return token.nextToken();
			}
		}
		return defaultValue;
	}

}
