package org.bellaria.db.log.logrecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bellaria.db.Db;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.helper.FileUtil;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogManager;
import org.bellaria.db.log.LogRecord;
import org.bellaria.db.log.Lsn;

/**
 * This class implements the DELETE FILES Log Record.
 * 
 */

public class FilesDeleteLogRecord extends LogRecord {
  /**
   * Logger instance.
   */
  private static final Logger logger = Logger
      .getLogger(FilesDeleteLogRecord.class);

  /**
   * Point to the buffer manager that manages file paths.
   */
  private static PageBufferManager bpm = PageBufferManager.getInstance();

  /**
   * The number of files to be deleted.
   */
  private short deleteFilesNumber;

  /**
   * The list of files to be deleted.
   */
  private Vector deleteFiles = new Vector();

  /**
   * Size of Number of file need to delete, 2 bytes.
   */
  static final byte DELETE_FILES_NUMBER_SIZE = 2;

  /**
   * Size of file name length, 2 bytes.
   */
  static final byte FILENAME_LENGTH_SIZE = 2;

  /**
   * Constructs a blank FilesDeleteLogRecord instance. This is used by the
   * LogManager in the process of reading in a log record from disk.
   * 
   */
  public FilesDeleteLogRecord() {

  }

  /**
   * Constructs a new FilesDeleteLogRecord message instance.
   * 
   * @param deleteFiles
   *          a list which keeps drop tables and drop indexes.
   * @param txnId
   *          transaction id.
   */
  public FilesDeleteLogRecord(Vector deleteFiles, int txnId) {
    super.setTxnId(txnId);
    super.setType(LOG_DELETE_FILES);

    // An empty list leaves the count at 0 and keeps the field's own empty Vector, so the record
    // carries no names and recover() does nothing.
    if (deleteFiles.size() > 0) {
      this.deleteFilesNumber = (short) deleteFiles.size();
      this.deleteFiles = deleteFiles;
    }
  }

  /**
   * Returns a list which keeps drop tables and drop indexes.
   * 
   * @return A list which keeps drop tables and drop indexes.
   */
  public Vector getDeleteFilesList() {
    // Returns the record's own Vector, not a copy, so changes made through it change what toBytes
    // writes.
    return this.deleteFiles;
  }

  /**
   * Returns BTree file name which this log operated on.
   * 
   * @return BTree file name, always return null.
   */
  public String getBTreeFileName() {
    return null;
  }

  /**
   * Log this record and return the Lsn it was logged to.
   * 
   * @return the Lsn of this log record.
   */
  public Lsn log() throws BellaRiaException {
    super.log();
    LogManager logMgr = Db.getLogManager();
    return logMgr.put(this, 1);
  }

  /**
   * Read log record from byte array.
   * 
   * @param bytes
   *          the buffer to read in.
   * @param start
   *          the index of buffer to read from.
   * @return true if success, else, false.
   */
  public boolean read(byte[] bytes, int start) throws BellaRiaException {
    super.read(bytes, start);
    // super.getRecordLength() names LogRecord's version, which is the base header size only, so
    // the body starts right after the header.
    int step = start + super.getRecordLength();
    // Body layout: a 2-byte file count, then for each file a 2-byte name length followed by the
    // name's UTF-8 bytes. For names "ab" and "c" that is 2 + (2+2) + (2+1) = 9 bytes.
    this.deleteFilesNumber = ByteTool.bytesToShort(bytes, step, msbFirst);
    step += this.DELETE_FILES_NUMBER_SIZE;
    short fileNameLen = 0;

    // A fresh Vector keeps names from an earlier read of this instance out of the list.
    this.deleteFiles = new Vector();

    for (int i = 0; i < this.deleteFilesNumber; i++) {
      fileNameLen = ByteTool.bytesToShort(bytes, step, msbFirst);
      step += this.FILENAME_LENGTH_SIZE;

      byte[] fileNameArr = new byte[fileNameLen];
      System.arraycopy(bytes, step, fileNameArr, 0, fileNameLen);
      // Names are stored relative, as toBytes writes them, and are expanded back to full paths
      // here.
      deleteFiles.add(bpm.getFullPath(ByteTool.UTF8String(fileNameArr)));

      step += fileNameLen;
    }

    return true;
  }

  /**
   * recover delete files.
   * 
   * @param recoverFlag
   *          redo or undo.
   * @return true if success, else, false.
   */
  public boolean recover(short recoverFlag) throws BellaRiaException {

    // recoverFlag is not consulted, so redo and undo both close and remove every listed file.
    if (this.deleteFilesNumber <= 0) {
      return true;
    }

    try {
      for (int i = 0; i < this.deleteFilesNumber; i++) {
        String fileName = (String) this.deleteFiles.get(i);
        File file = new File(fileName);

        try {
          // Anything that is not a regular file, including a path that no longer exists, is
          // handled as a collection directory.
          if (file.isFile()) {
            bpm.dCloseBTree(file.getAbsolutePath());
          }
          else{
            bpm.dCloseAllTreesofCollection(file);
          }
        }
        finally {
          // Removal runs even when closing throws. The exception then ends the loop, so later
          // files in the list are left in place.
          FileUtil.removeFileOrDirectory(file);
        }
      }

      return true;
    }
    catch (Exception e) {
      // Any failure is logged at debug level and reported as false rather than thrown.
      logger.debug(e);
      return false;
    }
  }

  /**
   * Display log record.
   * 
   * @return void.
   */
  public void print() throws BellaRiaException {
    super.print();

    if (this.deleteFilesNumber > 0) {
      logger.debug("DELETE FILE List:");
      for (int i = 0; i < this.deleteFilesNumber; i++) {
        logger.debug(this.deleteFiles.get(i));
      }
    }
  }

  /**
   * writes the data structure out to the byte array.
   * 
   * @param byteArray
   *          the byte array buffer to write data to.
   * @param start
   *          the starting position in the format place.
   * @return void.
   */
  public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
    super.toBytes(byteArray, start);
    int step = start + super.getRecordLength();

    ByteTool.shortToBytes(byteArray, step, this.deleteFilesNumber);
    step += this.DELETE_FILES_NUMBER_SIZE;

    String fileName = "";
    String rname = "";
    for (int i = 0; i < this.deleteFilesNumber; i++) {
      fileName = (String) this.deleteFiles.get(i);
      // Stored relative, and read() turns them back into full paths with getFullPath.
      rname = bpm.getRelatviePath(fileName);
      short fileNameLen = (short) rname.getBytes(StandardCharsets.UTF_8).length;

      ByteTool.shortToBytes(byteArray, step, fileNameLen);
      step += this.FILENAME_LENGTH_SIZE;
      System.arraycopy(rname.getBytes(StandardCharsets.UTF_8), 0, byteArray, step, fileNameLen);
      step += fileNameLen;
    }

  }

  /**
   * Returns the size of log record.
   * 
   * @return Log record size.
   */
  public int getRecordLength() {
    // Must count exactly the bytes toBytes writes: the header, the 2-byte count, and for each file
    // 2 bytes plus the UTF-8 length of the relative name.
    int recordLen = super.getRecordLength() + this.DELETE_FILES_NUMBER_SIZE;

    String fileName = "";
    String rname = "";
    for (int i = 0; i < this.deleteFilesNumber; i++) {
      fileName = (String) this.deleteFiles.get(i);
      rname = bpm.getRelatviePath(fileName);
      short fileNameLen = (short) rname.getBytes(StandardCharsets.UTF_8).length;

      recordLen += this.FILENAME_LENGTH_SIZE;
      recordLen += fileNameLen;
    }

    return recordLen;
  }
}
