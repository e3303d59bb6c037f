/*
 * Collects server-wide settings from Config when the class loads: the database home and its temp
 * subdirectory, the server mode with one flag per known mode, a read-only flag, the current
 * operating system, and the JMX and Axis2 switches with a port. Mode comparisons ignore case, and
 * an unrecognized mode sets none of the three mode flags. The data directory is looked up lazily
 * and kept with a trailing separator.
 */
package org.bellaria.db;

import java.io.File;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;
import org.bellaria.db.helper.OperatingSystem;

public class DbEnvironment {
    private static final Logger logger = Logger.getLogger(DbEnvironment.class);
    public static final String DB_HOME = Config.getDbHome();
    public static final String DB_TEMP_DIR_NAME = "temp";
    /**
     * Joins home and "temp" with the platform separator, e.g. home "/db" gives "/db/temp".
     */
    public static final String DB_TEMP_PATH = DB_HOME + File.separator + DB_TEMP_DIR_NAME;

    public static final String MODE_PRODUCTION = "production";
    public static final String MODE_REPLICATION = "replication";
    public static final String MODE_SYNDICATION = "syndication";
    public static final String CONFIG_SERVER_MODE = "server.mode";
    /**
     * "production" is passed as the default for the "server.mode" key.
     */
    public static final String SERVER_MODE = Config.getConfig(CONFIG_SERVER_MODE, MODE_PRODUCTION);
    public static final boolean IS_PRODUCTION = MODE_PRODUCTION.equalsIgnoreCase(SERVER_MODE);
    public static final boolean IS_SYNDICATION = MODE_SYNDICATION.equalsIgnoreCase(SERVER_MODE);
    public static final boolean IS_REPLICATION = MODE_REPLICATION.equalsIgnoreCase(SERVER_MODE);
    /**
     * Must stay below SERVER_MODE: static fields initialize in declaration order, and isReadOnly
     * dereferences SERVER_MODE.
     */
    public static final boolean READ_ONLY = isReadOnly();

    public static final OperatingSystem OS = OperatingSystem.getCurrentOS();

    public static final boolean JMX_ENABLED = Config.getConfig("bellaria.jmx.enabled", false);
    public static final boolean AXIS2_ENABLED = Config.getConfig("bellaria.axis2.enabled", false);
    public static final int AXIS2_PORT = Config.getConfig("bellaria.axis2.port", 8282);

    private static boolean isReadOnly() {
        // Replication and syndication servers are read-only whatever "server.readonly" says.
        if (SERVER_MODE.equalsIgnoreCase(MODE_REPLICATION)
                || SERVER_MODE.equalsIgnoreCase(MODE_SYNDICATION)) {
            return true;
        } else {
            return Config.getConfigAsBoolean("server.readonly");
        }
    }

    /**
     * Cached data directory; filled on the first successful lookup or by setDataHome.
     */
    private static String dataHome = null;

    public static String getDataHome() {
        if (dataHome == null) {
            try {
                dataHome = Config.getCurrentDBDirectory();
                // Returning "" leaves dataHome null, so the next call asks Config again; on
                // BellaRiaException the method logs and returns null.
                if (dataHome == null) {
                    return "";
                } else {
                    // Normalizes the path, e.g. "/db/data" becomes "/db/data/".
                    if (!dataHome.endsWith(File.separator)) {
                        dataHome = dataHome + File.separator;
                    }
                }
            } catch (BellaRiaException exp) {
                logger.error(exp);
            }
        }
        return dataHome;
    }

    public static void setDataHome(String dataHome) {
        // Replaces any cached value and adds a trailing separator the same way getDataHome does.
        if (!dataHome.endsWith(File.separator)) {
            DbEnvironment.dataHome = dataHome + File.separator;
        } else {
            DbEnvironment.dataHome = dataHome;
        }
    }
}
