/*
 * Locates the data-log directory and reads log records back from numbered log files through one
 * lazily created instance. The path comes from a system property or the database directory and is
 * handed to the inherited init. The newest file id lives in DBState: changeWriteFile stores it,
 * and the last-record lookup and the length calculation read it back. A record is read by decoding
 * its Hdr at the LSN offset to learn its length, then rereading the whole record for
 * RecordFactory.
 */
package org.bellaria.db.log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;
import org.bellaria.db.DBState;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;

/**
 * BellaRia
 *
 */
public class DefaultLogFile extends LogFile
{

	private static final Logger logger = Logger
			.getLogger(DefaultLogFile.class);

	// singleton
	private static DefaultLogFile defaultLogFile = null;

	public static final String BELLARIA_DATALOG_PATH = "bellaria.datalog.path";

	public static final String DEFAULT_DATALOG_DIR_NAME = "datalog";

	/**
	 * init log file
	 */
	private DefaultLogFile()
	{
		String logFilePath = null;
		try
		{
			logFilePath = getDefaultPath();
			init(logFilePath);
		} catch (BellaRiaException ce)
		{
			// getInstance declares no checked exception, so a failure to resolve or initialise the
			// log path surfaces as an unchecked exception.
			throw new IllegalStateException(ce);
		}
	}

	/**
	 * singleton
	 *
	 * @return
	 */
	public static DefaultLogFile getInstance()
	{
		if (defaultLogFile == null)
		{
			defaultLogFile = new DefaultLogFile();
		}
		return defaultLogFile;
	}

	/**
	 * get log path
	 *
	 * @return
	 */
	private String getDefaultPath()
	{
		String logPath = null;
		// get path
		logPath = System
				.getProperty(DefaultLogFile.BELLARIA_DATALOG_PATH);
		if (logPath != null && logPath.length() > 0)
		{
			return logPath;
		}

		// get db home
		try
		{
			// If the current-directory lookup throws, the path falls back to the database home.
			// For example, a current directory of /db gives /db/datalog where the separator is /.
			logPath = Config.getCurrentDBDirectory() + File.separator
					+ DefaultLogFile.DEFAULT_DATALOG_DIR_NAME;
		} catch (Exception e)
		{
			logPath = Config.getDbHome() + File.separator
					+ DefaultLogFile.DEFAULT_DATALOG_DIR_NAME;
		}
		return logPath;
	}

	/**
	 * @param lsn
	 * @return
	 * @throws BellaRiaException
	 */
	public String getLogFileNameIfExists(Lsn lsn) throws BellaRiaException
	{
		try
		{
			int logFileId = lsn.getFileId();
			String fileName = getFileName(logFileId);
			String fileFullName = getFullFileName(logFileId);
			File logFile = new File(fileFullName);
			// Returns the short file name, not the full path checked here, and returns null when
			// the file is absent. Any failure becomes error 120000.
			if (logFile.exists())
			{
				return fileName;
			} else
			{
				return null;
			}
		} catch (Exception e)
		{
			throw new BellaRiaException(120000, e.toString());
		}
	}

	public static boolean writeNewestFileIdToFile(int logFileId)
			throws BellaRiaException
	{
		// Ids below 1 are rejected without touching the state. Accepted ids are stored narrowed to
		// a short.
		if (logFileId < 1)
		{
			return false;
		}
		try
		{
			DBState.getInstance().setLatestLogFileId((short) logFileId);
			return true;
		} catch (Exception e)
		{
			logger.debug(e);
			throw new BellaRiaException(120003, e.toString());
		}
	}

	public static int getNewestFileIdFromStateFile()
	{
		int logFileId = 1;
		try
		{
			logFileId = DBState.getInstance().getLatestLogFileId();
			// A stored 0, or any failure reading the state, is treated as file 1.
			if (logFileId == 0)
			{
				logFileId = 1;
			}
		} catch (Exception e)
		{
			logFileId = 1;
		}
		return logFileId;
	}

	/**
	 * get last record lsn from the newest log file, and get newest file length
	 *
	 * @param endOffset
	 * @return
	 * @throws BellaRiaException
	 */
	public Lsn getLastLsnInDir(int[] endOffset) throws BellaRiaException
	{
		int fileId = getNewestFileIdFromStateFile();
		return getLastLsn(fileId, endOffset);
	}

	/**
	 * @return LogRecord
	 * @throws BellaRiaException
	 */
	public LogRecord getFirstLogRecord() throws BellaRiaException
	{
		Lsn lsn = getFirstLsn();
		return getLogRecordByLsn(lsn);
	}

	/**
	 * get latest log record
	 *
	 * @return LogRecord
	 * @throws BellaRiaException
	 */
	public LogRecord getLastestLogRecord() throws BellaRiaException
	{
		int[] endOffset = new int[1];
		Lsn lsn = getLastLsnInDir(endOffset);
		return getLogRecordByLsn(lsn);
	}

	/**
	 * @return LogRecord
	 * @throws BellaRiaException
	 */
	public LogRecord getLogRecordByLsn(Lsn lsn) throws BellaRiaException
	{
		int fileId = lsn.getFileId();
		int offset = lsn.getOffset();
		int hdrLen = Hdr.getHdrLength();
		int fileLen = getDefaultLogFileLength(fileId);
		// An offset equal to the usable length passes. A missing or too-short file gives length 0
		// and error 120005.
		if (fileLen == 0 || offset > fileLen)
		{
			throw new BellaRiaException(120005);
		}
		RandomAccessFile rfile = null;
		try
		{
			rfile = open(fileId, "r");
			// read the header firstly
			byte[] hdrArr = new byte[hdrLen];
			rfile.seek(offset);
			// Only the 6-byte header is decoded here, to learn the record length. The second read
			// restarts at the same offset, so the header is included in the bytes given to
			// RecordFactory.
			rfile.read(hdrArr, 0, hdrLen);
			Hdr hdr = new Hdr();
			if (!hdr.read(hdrArr, 0))
			{
				throw new BellaRiaException(120017);
			}
			int logRecLen = hdr.getLength();
			byte[] logObjArr = new byte[logRecLen];
			rfile.seek(offset);
			rfile.read(logObjArr, 0, logRecLen);

			return RecordFactory.createRecord(logObjArr, 0);

		} catch (IOException ie)
		{
			throw new BellaRiaException(120002, ie);
		} finally
		{
			if (rfile != null)
			{
				try
				{
					rfile.close();
				} catch (IOException e)
				{
					throw new BellaRiaException(120002, e);
				}

			}

		}

	}

	/**
	 * get log file length that not includes last record's length
	 *
	 * @param logFileId
	 * @return
	 */
	public int getDefaultLogFileLength(int logFileId)
	{
		if (logFileId <= 0)
		{
			return 0;
		}
		int fileLen = 0;
		String fileName = getFullFileName(logFileId);
		File logFile = new File(fileName);
		if (logFile.exists())
		{
			fileLen = new Long(logFile.length()).intValue();
			if (fileLen > Lsn.getLsnLength())
			{
				// Only the newest file, as recorded in DBState, has one LSN length subtracted. For
				// example, a newest file of 1000 bytes reports 1000 minus Lsn.getLsnLength(),
				// while an older file of that size reports 1000.
				if (logFileId == getNewestFileIdFromStateFile())
				{
					fileLen -= Lsn.getLsnLength();
				}
			} else
			{
				fileLen = 0;
			}
		} else
		{
			fileLen = 0;
		}
		return fileLen;
	}

	/**
	 * switch to new write file
	 *
	 * @param filenum
	 * @param offset
	 * @throws BellaRiaException
	 */
	protected void changeWriteFile(int filenum, int offset)
			throws BellaRiaException
	{
		// The new id is recorded only after the inherited switch returns, so a failed switch
		// leaves the stored newest id unchanged.
		super.changeWriteFile(filenum, offset);
		// set new file number
		writeNewestFileIdToFile(filenum);
	}

}
