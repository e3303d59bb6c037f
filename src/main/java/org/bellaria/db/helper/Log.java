package org.bellaria.db.helper;

import java.io.FileWriter;
import java.io.IOException;

public class Log {
	
	/** The threshold for filtering the log messages. */
    protected static short threshold = 0;
    /**
     * Null until setLogFile runs. write and closeLog throw NullPointerException before that, since
     * only IOException is caught.
     */
    protected static FileWriter log = null;
    public static boolean isLoggingOn = true;
    
    /** False (default setting) means no verbose output to stdout. */
    protected static boolean verbose = false;
    
    /** Line terminator written after each message. */
    private static final String CRLF = "\r\n";
    
    /** Typical system exception. System is unusable. A warning for a caller 
    to disconnect immediately. */
    public static final short LOG_EMERG = 0;
    
    /** Action must be taken immediately. Improper settings or damaged data 
    structures where a system recovery is not applicable. */
    public static final short LOG_ALERT = 1;
    
    /** Critical conditions. Critical system files are corrupted. */
    public static final short LOG_CRIT = 2;
        
    /** Error conditions. Warning message returned to the caller (e.g., 
    invalid request, format of data is corrupted). */
    public static final short LOG_ERR = 3;
    
    /** Normal but significant condition. Errors of the same origin 
    which occur more than once. */
    public static final short LOG_WARNING = 4;
    
    /**
     * Written only when the threshold is 5 or higher.
     */
    public static final short LOG_NOTICE = 5;
    
    /** Informational messages. */
    public static final short LOG_INFO = 6;
    
    /** Debug-level messages. */
    public static final short LOG_DEBUG = 7;
    
    public static synchronized void setLogFile( String logFile) throws IOException
    {
    	if( log != null)
    		log.close();
	    // Opened in append mode, so earlier log content is kept.
	    log = new FileWriter( logFile, true);
    }
    
    /** Sets the log levels which will be written into the log. A message whose 
    level is greater than the threshold is filtered. */
    public static void setThreshold( short threshold)
    {
        Log.threshold = threshold;    
    }
    
    /**
     * Turns the logging flag on or off.
     */
    public static void setLogging( boolean b)
    {
    	isLoggingOn = b;
    }
    
    /**
     * Sets the verbose level for logging. Default is false. If true, 
     * messages written through verboseLogMessage are also printed to stdout. 
     */
    public static void setVerbose( boolean v)
    {
    	verbose = v;
    }
    
    /** Tries to write the specific message to the log file.
	In order to change the log-level threshold 
	Log.setThreshold() must be used.
	If the corresponding log level is greater than the threshold <code>-1
	</code> is returned.
	If a failure occurs <code>-1</code> is returned, otherwise 
	<code>0</code>.<br/>
	If verbose is set with true, logMessage will be printed into stdout first.
	*/  
public static int verboseLogMessage( short logLevel, String logMessage)
{
	// The message is printed even when write then filters it out by level.
	if( verbose)
		System.out.println( logMessage);
	return write( logLevel, logMessage);	
}

    /** Tries to write the specific message to the log file.
	In order to change the log-level threshold 
	Log.setThreshold() must be used.
	If the corresponding log level is greater than the threshold <code>-1
	</code> is returned.
	If a failure occurs <code>-1</code> is returned, otherwise 
	<code>0</code>. */    
	public static synchronized int write( short level, String logMessage)
	{ 
		// Lower levels are more severe. A message is kept only at or below the threshold, so the
		// default 0 keeps LOG_EMERG alone.
		if( level > threshold)
			return -1;
	    try
	    {
		    log.write( logMessage);
		    log.write( CRLF);
		    // Flushed per message so each line is in the file before write returns.
		    log.flush();
		    return 0;
	    }
	    catch( IOException ioe)
	    {
		    return -1;
	    }
	}
	
	public static synchronized void closeLog() throws IOException
	{
		log.close();
		// Cleared so a later setLogFile does not close this writer again; a second closeLog throws
		// NullPointerException.
		log = null;
	}

}
