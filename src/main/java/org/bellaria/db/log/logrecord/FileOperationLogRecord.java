/*
 * Logs the creation, deletion or update of a file or directory so recovery can redo or undo it on
 * disk. The constructor keeps the full path and asks the shared PageBufferManager for its relative
 * form. Only the relative name is serialized, and read turns it back into a full path through the
 * same manager. After the base header the body holds a 2-byte name length, the UTF-8 name, the
 * operation flag and the file-or-directory flag.
 */
package org.bellaria.db.log.logrecord;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.helper.FileUtil;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;

public class FileOperationLogRecord extends LogRecord {

	private final static Logger logger = Logger.getLogger(FileOperationLogRecord.class);

	private static PageBufferManager bpm = PageBufferManager.getInstance();

	static final byte FILENAME_LENGTH_SIZE = 2;
	static final byte FLAG_SIZE = 1;
	/**
	 * Operation flags are 1 for create, 0 for delete and 2 for update; the file-or-directory flags
	 * are 1 for a file and 0 for a directory.
	 */
	public static final byte FILE_UPDATE_OPE_BYTE = 2;
	public static final byte FILE_NEW_OPERATION = 1;
	public static final byte FILE_DELETE_OPERATION = 0;
	public static final byte FILE_FLAG = 1;
	public static final byte DIRECTORY_FLAG = 0;

	private String fileName = "";
	/**
	 * Byte length of rName in UTF-8, stored as a short, so the encoded relative name must fit in
	 * 32767 bytes.
	 */
	private short rNameLen;
	private String rName = "";
	private byte operationFlag;
	private byte fileOrDirFlag;

	public FileOperationLogRecord() {
		super();
	}

	public FileOperationLogRecord(String fileName, byte operationFlag,
			byte fileOrDirFlag, int txnId) {
		super();
		this.fileName = fileName;
		this.rName = bpm.getRelatviePath(fileName);
		// The length counts the name's UTF-8 bytes, which toBytes copies and read decodes.
		this.rNameLen = (short) rName.getBytes(StandardCharsets.UTF_8).length;
		this.operationFlag = operationFlag;
		this.fileOrDirFlag = fileOrDirFlag;
		super.setTxnId(txnId);

		super.setType(LOG_FILE_OPERATION);
	}

	public byte getOperationFlag() {
		return this.operationFlag;
	}

	public String getFileName(){
		return this.fileName;
	}

	public byte getFileOrDirFlag() {
		return this.fileOrDirFlag;
	}

	//always returns null for file operation records.
	public String getBTreeFileName() {
		return null;
	}
	
	public Lsn log() throws BellaRiaException {
		super.log();
		LogManager logMgr = Db.getLogManager();
		return logMgr.put(this, 1);
	}

	/**
	 * The length is read first and then that many bytes are decoded as the name.
	 */
	public boolean read(byte[] bytes, int start) throws BellaRiaException {
		super.read(bytes, start);

		int step = start + super.getRecordLength();
		this.rNameLen = ByteTool.bytesToShort(bytes, step, msbFirst);
		step += FILENAME_LENGTH_SIZE;

		byte[] fileNameArr = new byte[rNameLen];
		System.arraycopy(bytes, step, fileNameArr, 0, rNameLen);
		rName = ByteTool.UTF8String(fileNameArr);
		fileName = bpm.getFullPath(rName);
		step += rNameLen;
		operationFlag = bytes[step];
		step += FLAG_SIZE;
		fileOrDirFlag = bytes[step];
		return true;
	}

	//false in redo/undo if error happen. log the error in this method.
	public boolean recover(short recoverFlag) throws BellaRiaException {
		try {
			File file = new File(fileName);
			boolean existFlag = file.exists();
			if (recoverFlag == REDO
					&& this.operationFlag == FILE_NEW_OPERATION && !existFlag) {
				if (this.fileOrDirFlag == DIRECTORY_FLAG)
					file.mkdirs();
				else
					file.createNewFile();
			} else if ((recoverFlag == REDO
					&& operationFlag == FILE_DELETE_OPERATION && existFlag)
					|| (recoverFlag == UNDO && ((operationFlag == FILE_NEW_OPERATION && existFlag)
							|| operationFlag == FILE_DELETE_OPERATION || operationFlag == FILE_UPDATE_OPE_BYTE))) {
				// Undo removes the path for a create that left it on disk and for any delete or
				// update record. The removal sits in finally, so the path is deleted even if
				// closing its trees throws; that exception still reaches the outer catch, and
				// recover returns false.
				try {
					//close the b+tree of the file, or all trees of the directory.
					if (file.isFile()) {
						bpm.dCloseBTree(file.getAbsolutePath());
					} else {
						bpm.dCloseAllTreesofCollection(file);
					}
				} finally {
					FileUtil.removeFileOrDirectory(file);
				}
			}
		} catch (Exception e) {
			// Any exception is logged at debug level and reported as false instead of being
			// thrown.
			logger.debug(e);
			return false;
		}

		return true;
	}

	public void print() throws BellaRiaException {
		super.print();
		if (this.fileOrDirFlag == FILE_FLAG)
			logger.debug("file opration");
		else if (this.fileOrDirFlag == DIRECTORY_FLAG)
			logger.debug("directory operatin");
		
		logger.debug("name:" + fileName);
		if (this.operationFlag == FILE_NEW_OPERATION)
			logger.debug("[operation]: NEW FILE");
		else if (this.operationFlag == FILE_DELETE_OPERATION)
			logger.debug("[operation]: DELETE FILE");
	}

	public void toBytes(byte[] byteArray, final int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		int step = start + super.getRecordLength();
		ByteTool.shortToBytes(byteArray, step, rNameLen);
		step += FILENAME_LENGTH_SIZE;
		System.arraycopy(rName.getBytes(StandardCharsets.UTF_8), 0, byteArray, step, rNameLen);
		step += rNameLen;
		byteArray[step] = this.operationFlag;
		step += FLAG_SIZE;
		byteArray[step] = this.fileOrDirFlag;
	}

	/**
	 * Example: a relative name of 3 UTF-8 bytes gives 2 + 3 + 2 = 7 bytes past the base header.
	 */
	public int getRecordLength() {
		return super.getRecordLength() + FILENAME_LENGTH_SIZE + rNameLen
				+ 2 * FLAG_SIZE;
	}
}
