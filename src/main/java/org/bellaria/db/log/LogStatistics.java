/*
 * Declares private int fields for log statistics, such as sizes, write and sync counts, lock waits
 * and the current file number and offset. The class declares no methods.
 */
package org.bellaria.db.log;

/**
 * Log statistics.
 *
 */
public class LogStatistics {
	/* Log statistics structure definitions.  */
	private int magicNumber;
	private int version;
	private int mode;
	private int bufferSize;
	private int maxFileSize;
	private int bytesSize;
	private int mbytesSize;
	private int chkptBytes;
	private int chkptMbytes;
	private int writeCount;
	private int overflowWriteCount;
	private int syncCount;
	private int regionLockWait;
	private int regionLockNoWait;
	private int currentFileNum;
	private int currentOffset;
	private int regionSize;
}
