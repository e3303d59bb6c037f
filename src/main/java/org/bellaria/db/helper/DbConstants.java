/*
 * Holds the fixed product name, version and prefix strings for the database.
 */
package org.bellaria.db.helper;

public interface DbConstants {
	
	public static final String SYS_NAME_PREFIX = "_sys";	
	public static final String PRODUCT_MAJOR_VERSION= "0";
	public static final String PRODUCT_MINOR_VERSION= "1";
	/**
	 * Built from the two parts above, giving "V0.1".
	 */
	public static final String PRODUCT_VERSION= "V"+PRODUCT_MAJOR_VERSION+"." +PRODUCT_MINOR_VERSION;
	public static final String PRODUCT_NAME = "BellaRia Database";
	public static final String SHORT_PRODUCT_NAME = "BellaRia";
	public static final String COPYRIGHT_INFO = "Copyright(C) 2001-2006 dbproject.example";
	public static final String REPORTING_SERVER_PREFIX="Server";	
}
