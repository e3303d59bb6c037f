package org.bellaria.db.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * This class provides tools help to convert data, check data or other utilities.
 * 
 */
public class Util {
	/**
	 * Examples: "-12" matches, "+12" does not.
	 */
	private static String REGEX_INTEGER = "-?[0-9]+";
	/**
	 * Needs a dot: ".5", "3." and "-3.14" match; "12" and "-.5" do not.
	 */
	private static String REGEX_DECIMAL = "(\\.[0-9]+)|(-?[0-9]+\\.[0-9]*)";
	/**
	 * Needs an exponent: "1e10", ".5E-3" and "2.e+1" match.
	 */
	private static String REGEX_DOUBLE = "((\\.[0-9]+)|(-?[0-9]+(\\.[0-9]*)?))[eE][+-]?[0-9]+";
	
	/**
	 * Check if the specified string is an integer.
	 *
	 * @param str String to test.
	 *
	 * @return boolean true if string is an integer.
	 */
	public static boolean isInteger(String str){
		if(str==null)
			return false;
		return str.matches(REGEX_INTEGER);
	}
	
	/**
	 * Check if the specified string is a decimal.
	 *
	 * @param str String to test.
	 *
	 * @return boolean true if string is a decimal.
	 */
	public static boolean isDecimal(String str){
		if(str==null)
			return false;
		return str.matches(REGEX_DECIMAL);
	}
	
	/**
	 * Check if the specified string is a double.
	 *
	 * @param str String to test.
	 *
	 * @return boolean true if string is a double.
	 */
	public static boolean isDouble(String str){
		if(str==null)
			return false;
		return str.matches(REGEX_DOUBLE);
	}
	
	/**
	 * Check if the specified string is a numeric type.
	 *
	 * @param str String to test.
	 *
	 * @return boolean true if string is a numeric type.
	 */
	public static boolean isNumeric(String str){
		if(str==null)
			return false;
		// The three forms are disjoint, so exactly one check matches a numeric string.
		return (isInteger(str)||isDecimal(str)||isDouble(str));
	}
	
	/**
	 * Replace the specified string containing any of the characters: "<>&\"'" 
	 * to the format of the specified characters.
	 *
	 * @param str String to change.
	 *
	 * @return String sting being changed.
	 */
	public static String strEntitize(String str){
		if(str==null)
			return null;

		// "&" is replaced first so that the "&" added by later entities is not escaped again: "<"
		// becomes "&lt;", not "&amp;lt;".
		return str.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&apos;");
	}
	
	/**
	 * Check if the specified numeric string is contain some characters.
	 *
	 * @param str String to test.
	 *
	 * @return boolean true if string containing only the digits character.
	 */
	public static boolean isNumber(String str) {
		// Null throws and an empty string returns true. Character.isDigit also accepts non-ASCII
		// digits.
		int size = str.length();

		for (int i = 0; i < size; i++) {
			if (Character.isDigit(str.charAt(i)) == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Convert boolean string to builtin boolean type.
	 *
	 * @param str String to convert.
	 *
	 * @return boolean builtin boolean type.
	 */
	public static boolean strToBoolean(String str) {
		// convert string to an object
		Boolean b = Boolean.valueOf(str);
		// get primitive type
		return b.booleanValue();
	}

	/**
	 * Convert a string to builtin int type.
	 *
	 * @param str String to convert.
	 *
	 * @return int builtin int type.
	 */
	public static int strToInt(String str) {
		// Throws NumberFormatException for null, for non-numeric text and for values outside the
		// int range.
		Integer i = new Integer(str);
		return i.intValue();
	}

	/**
	 * Convert a string to builtin long type.
	 *
	 * @param str String to convert.
	 *
	 * @return long builtin long type.
	 */
	public static long strToLong(String str) {
		Long l = new Long(str);
		return l.longValue();
	}

	/**
	 * Convert a string to builtin double type.
	 *
	 * @param str String to convert.
	 *
	 * @return double builtin double type.
	 */
	public static double strToDouble(String str) {
		Double d = new Double(str);
		return d.doubleValue();
	}

	/**
	 * Check whether a specified string is null to zero length and return true or false.
	 *
	 * @param strInp String to test.
	 *
	 * @return boolean true if string is null pointer or zero length.
	 */
	public static boolean isNullOrEmpty(String strInp) {
		if (strInp == null)
			return true;

		// A string of only whitespace also counts as empty.
		if (strInp.trim().length() <= 0)
			return true;
		else
			return false;
	}

	/**
	 * Check whether a specified string is a valid host address of DS. The
	 * pattern of a host is <'host' & 'host':'port'>, for example, 'localhost',
	 * '127.0.0.1:2389'.
	 *
	 * @param url String.
	 *
	 * @return boolean True: URL is an valid address URL, False: otherwise.
	 */
	public static boolean isAltServerURL(String url) {
		if (url.startsWith("ldap://")) {
			StringTokenizer st = new StringTokenizer(url, "//");
			if (st.countTokens() != 2) {
				return false;
			}
			st.nextToken();
			return isValidHostAndPort(st.nextToken());
		}
		return isValidHostAndPort(url);
	}

	private static boolean isValidHostAndPort(String hostAndPort) {
		// Empty tokens are skipped, so "host:" counts as a bare host and more than one colon
		// fails.
		StringTokenizer st = new StringTokenizer(hostAndPort, ":");
		int numOfTokens = st.countTokens();
		if (numOfTokens == 1) {
			String host = st.nextToken();
			return isValidHost(host);
		} else if (numOfTokens == 2) {
			String host = st.nextToken();
			if (isValidHost(host)) {
				String port = st.nextToken();
				return ByteTool.isNumber(port.getBytes());
			}
			return false;
		}
		return false;
	}

	/**
	 * After ByteTool.toLowerCase, only dots, digits and a-z pass, so a hyphen or underscore
	 * rejects the host.
	 */
	private static boolean isValidHost(String host) {
		byte[] src = host.getBytes();
		if (src.length == 0)
			return false;
		ByteTool.toLowerCase(src);
		for (int i = 0; i < src.length; i++) {
			// not '.' && not in [0..9] && not in [a..z]
			if (src[i] != '.' && ((src[i] < '0') || (src[i] > '9'))
					&& ((src[i] < 'a') || (src[i] > 'z')))
				return false;
		}
		return true;
	}

	/**
	 * Split string into array.
	 *
	 * @param source String to split in to array.
	 * @param delimiter char to split.
	 *
	 * @return Array.
	 */
	public static AbstractList splits(String source, char delimiter) {
		// Trims the source first. A run of delimiters, plus newlines directly after a delimiter,
		// counts as one split. Examples with ',': "a,,b" gives ["a","b"], ",a" gives ["","a"],
		// "a," gives ["a",""] and "" gives [""].
		ArrayList result = new ArrayList();
		// remove white space at head and rear
		String v_source = source.trim();

		int st_index = 0;
		int srLength = v_source.length();
		int numberOfWords = 1; // initalize number of words

		int index = v_source.indexOf(delimiter);
		while (index != -1) // while didn't reach the end of the string
		{
			numberOfWords++; // increse number of words

			int j = 1;
			// check for delimiter duplication
			while (index + j < srLength && (v_source.charAt(index + j) == delimiter || v_source.charAt(index + j) == '\n')) {
				j++;
			}
			result.add(v_source.substring(st_index, index));

			st_index = index + j; // join the delimiters
			index = v_source.indexOf(delimiter, index + j);
		}
		result.add(v_source.substring(st_index, srLength));

		return result;
	}

	/**
	 * Get current time in format: "yyyyMMddHHmmss".
	 *
	 * @return String.
	 */
	public static String timestamp() {
		// declare and initialize variables
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

		return formatter.format(new Date());
	}

	/**
	 * Convert date to string. Formant of string is yyyy-MM-dd HH:mm:ss.
	 *
	 * @param date Object to convert.
	 *
	 * @return String.
	 */
	public static String dateToStr(GregorianCalendar date) {
		// declare and initialize variables
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return formater.format(date.getTime());
	}

	/**
	 * Convert string to date. Formant of string is yyyy-MM-dd HH:mm:ss.
	 *
	 * @param strInDate String to convert.
	 *
	 * @return GregorianCalendar.
	 */
	public static GregorianCalendar strToDate(String strInDate)
			throws ParseException {
		// declare and initialize variables
		GregorianCalendar date = new GregorianCalendar();

		// Parse the string in the given date format, get a Date in return
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Parsing is lenient and uses the default time zone. An out-of-range field rolls over, so
		// month 13 becomes January of the next year. Text after the pattern is ignored.
		date.setTime(formater.parse(strInDate));

		return date;
	}
	
	/**
	 * Get the first className.methodName in Exception.printStackTrace(). This
	 * class Name and methodName is the invoker of the Exception.
	 */
	public static String getInvokerMethod(Throwable t) {
		if ( t == null ) return null;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			String s = sw.toString();

			// The first token is the throwable's own line; the next two are the first and second
			// "at" frames. A message containing line breaks shifts these tokens.
			StringTokenizer tokens = new StringTokenizer(s, "\r\n\t");
			tokens.nextToken(); // line 1
			tokens.nextToken(); // line 2
			String line = tokens.nextToken();

			int k = line.lastIndexOf("(");
			String temp = line.substring(0, k);

			// Returns the method name with its location, e.g. "\tat a.b.C.run(C.java:10)" gives
			// "run(C.java:10)". Fewer than three tokens or no "(" ends in the catch and null.
			return line.substring(temp.lastIndexOf(".") + 1);
		} catch ( Throwable tt ) { // for safe
			return null;
		}
	}
}
