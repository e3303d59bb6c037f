package org.bellaria.db.log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;

/**
 * LogFile responds to the read and write request for log files.
 * 
 */
public class LogFile {

    private static final Logger logger = Logger.getLogger(DefaultLogFile.class);

    public static final String LOG_NAME_PREFIX = "log.";

    /**
     * This name does not start with LOG_NAME_PREFIX, so the directory scans ignore it.
     */
    public static final String LOG_NEWEST_FILEID_FILE = "bellaria.state";

    public static final int LOG_NAME_NUM = 8;

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    public static final int BUFFER_SIZE = 2 * 1024 * 1024;

    /**
     * The number of sync attempts write makes, one second apart.
     */
    public static final int RETRY_TIMES = 3;

    protected String logFilePath = null;

    private RandomAccessFile writeFile = null;

    private int writeFileId = 0;

    private FileDescriptor writeFileDescriptor = null;

    private int readFileId = 0;

    private RandomAccessFile readFile = null;

    /**
     * Create log file manager
     */
    protected LogFile() {
    }

    public LogFile(String path) throws BellaRiaException {
        init(path);
    }

    /**
     * Initialize log file
     * 
     * @param path
     *            file path
     * @throws BellaRiaException
     */
    protected void init(String path) throws BellaRiaException {
        if (path == null || path.length() == 0) {
            throw new BellaRiaException(120001, "Path name is null or empty.");
        }
        logFilePath = path;

        // Path string must end with the file separator
        if (!logFilePath.endsWith(File.separator)) {
            logFilePath = logFilePath + File.separator;
        }

        // Create the log file directory
        File filePath = new File(logFilePath);

        // A missing directory is created. An existing path that is a plain file is rejected.
        if (!filePath.exists()) {
            filePath.mkdirs();
        } else if (filePath.isFile()) {
            throw new BellaRiaException(120001, logFilePath + " is not a directory.");
        }
    }

    /**
     * Reset current instance to initial status
     * 
     * @throws BellaRiaException
     */
    protected void reset() throws BellaRiaException {
        this.closeLogFile();
    }

    /**
     * Get current directory of log files
     * 
     * @return path
     */
    public String getLogFilePath() {
        return logFilePath;
    }

    /**
     * Set current directory to newPath, the old direcotry is closed.
     * 
     * @param newPath
     * @return Old path
     * @throws BellaRiaException
     */
    public String setLogFilePath(String newPath) throws BellaRiaException {
        String oldPath = logFilePath;
        // Open files are closed before the path changes, so no handle is left in the old
        // directory.
        this.reset();
        this.init(newPath);
        return oldPath;
    }

    /**
     * Transform file id to a string
     * 
     * @param id
     * @return file id padded with leading zeros
     */
    private static String fileId2Str(int id) {
        StringBuffer sb = new StringBuffer();
        String idStr = String.valueOf(id);

        // Append '0' before file id
        int zerosLen = LOG_NAME_NUM - idStr.length();
        // Ids are padded to LOG_NAME_NUM digits, so 12 becomes "00000012" and the name becomes
        // "log.00000012". Ids with more digits than that get no padding.
        for (int i = 0; i < zerosLen; i++) {
            sb.append("0");
        }
        sb.append(id);

        return sb.toString();
    }

    /**
     * Transform LSN to log file name
     * 
     * @param lsn
     *            LSN
     * @return File name
     */
    public static String getFileName(Lsn lsn) {
        int id = lsn.getFileId();
        return getFileName(id);
    }

    /**
     * Transform file id to file name
     * 
     * @param id
     *            File id
     * @return file name
     */
    public static String getFileName(int id) {
        String str = fileId2Str(id);
        return LOG_NAME_PREFIX + str;
    }

    /**
     * Get full file name with id
     * 
     * @param id
     *            File id
     * @return File name with path
     */
    public String getFullFileName(int id) {
        StringBuffer sb = new StringBuffer();
        sb.append(this.logFilePath);
        sb.append(getFileName(id));
        return sb.toString();
    }

    /**
     * Open a log file
     * 
     * @param id
     *            File id
     * @param openMode
     *            Open mode. 'r' or 'rw'.
     * @return Open file
     * @throws BellaRiaException
     */
    public RandomAccessFile open(int id, String openMode) throws BellaRiaException {

        String fname = getFullFileName(id);

        RandomAccessFile rfile = null;
        try {
            rfile = new RandomAccessFile(fname, openMode);
        } catch (FileNotFoundException fnfe) {
            throw new BellaRiaException(120001, fnfe.toString());
        } catch (IOException ioe) {
            throw new BellaRiaException(120002, ioe);
        }
        return rfile;
    }

    /**
     * Append last LSN to log file
     * 
     * @param fid
     *            Log file id
     * @param fileOff
     *            File offset
     * @param lsn
     *            the last lsn
     * @throws BellaRiaException
     */
    public void appendLastLsnToEnd(int fid, int fileOff, Lsn lsn) throws BellaRiaException {
        RandomAccessFile rfile = open(fid, "rw");
        try {
            int len = (int) rfile.length();
            // The file must be longer than one LSN and at least fileOff bytes long.
            if (len <= Lsn.getLsnLength()) {
                rfile.close();
                throw new BellaRiaException(120004);
            }
            if (len < fileOff) {
                throw new BellaRiaException(120002, "Length of file is less than offset.");
            }
            // Cut the file to 6 bytes past the offset, then write the LSN at the offset.
            rfile.setLength(fileOff + 6);
            rfile.seek(fileOff);
            rfile.write(lsn.toBytes());
            rfile.close();
        } catch (IOException e) {
            throw new BellaRiaException(120002, e);
        } finally {
            try {
                rfile.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Close current open log file
     * 
     * @throws BellaRiaException
     */
    public synchronized void closeLogFile() throws BellaRiaException {

        try {
            // Setting the ids back to 0 makes changeWriteFile and changeReadFile reopen a file on
            // next use. Real file ids start at 1.
            if (writeFile != null) {
                writeFile.close();
                writeFile = null;
                writeFileId = 0;
            }
            if (readFile != null) {
                readFile.close();
                readFile = null;
                readFileId = 0;
            }
            return;
        } catch (Exception e) {
            logger.debug(e);
            throw new BellaRiaException(120002, "can't close log file" + e.toString());
        }
    }

    /**
     * Write some byte to log file.
     * 
     * @param startLsn
     *            start lsn
     * @param endLsn
     *            end lsn
     * @param data
     *            source data
     * @param len
     *            length of data
     * @param changeFileOff
     *            A list of offset that indicates where log file should change
     * @param isShutDown
     *            whether the log file is needed to be closed
     * @return true if successful
     * @throws BellaRiaException
     */
    public synchronized boolean write(Lsn startLsn, Lsn endLsn, byte[] data, int len, Vector changeFileOff,
            boolean isShutDown) throws BellaRiaException {
        // No start LSN, nothing to write.
        if (startLsn == null) {
            return false;
        }
        try {
            int fid = startLsn.getFileId();
            changeWriteFile(fid, startLsn.getOffset());

            // Get the chunk size, we need to change log file according to the
            // changeFileOff
            int writeSize = len;
            int arrOff = 0;

            // Each entry of changeFileOff is an offset into data where the current file ends. The
            // next chunk goes to the next file id from offset 0. For example, with len 100 and
            // offsets [40, 70], bytes 0..39 go to fid, 40..69 to fid+1, and the last 30 bytes go
            // to fid+2. Offsets must be ascending and no greater than len.
            if (changeFileOff != null && changeFileOff.size() > 0) {
                // Write the first log file
                for (int i = 0; i < changeFileOff.size(); i++) {
                    int endOff = ((Integer) changeFileOff.get(i)).intValue();

                    writeFile.write(data, arrOff, endOff - arrOff);

                    fid++;

                    // Change the write log file, offset is always zero
                    changeWriteFile(fid, 0);

                    arrOff = endOff;
                }

                writeSize -= ((Integer) changeFileOff.lastElement()).intValue();
            }
            // Last log file
            writeFile.write(data, arrOff, writeSize);

            // write second lsn.
            byte[] dataNext = endLsn.toBytes();
            writeFile.write(dataNext, 0, dataNext.length);

            // Sync log file to disk
            IOException finalException = null;
            int i = 0;
            // Sync is tried up to RETRY_TIMES times, one second apart. A successful sync breaks
            // out early, so i equals RETRY_TIMES only when every attempt failed.
            for (i = 0; i < RETRY_TIMES; i++) {
                try {
                    writeFileDescriptor.sync();
                    break;
                } catch (SyncFailedException se) {
                    finalException = se;
                    Thread.sleep(1000);
                }
            }

            if (i >= RETRY_TIMES) {
                logger.fatal("Failed to sync log file to disk.");
                if (finalException != null) {
                    throw finalException;
                }
            }

            // Close the log file.
            if (isShutDown) {
                closeLogFile();
            }
        } catch (IOException ie) {
            logger.fatal(ie.getMessage());
            String errMe = "Log file I/O error, server will exit. Please contact with system administrator!";
            System.err.println(errMe);
            logger.fatal(errMe);
            logger.fatal(ie);
            // Any write or sync I/O error stops the process, so true is returned only after the
            // data and the end LSN were written and synced.
            System.exit(-1);
        } catch (Exception e) {
            logger.debug(e);
            throw new BellaRiaException(120002, e);
        }
        return true;
    }

    /**
     * Switch the write file to the given file id and offset
     * 
     * @param fileId
     *            file id
     * @param offset
     *            write file offset
     * @throws BellaRiaException
     */
    protected void changeWriteFile(int fileId, int offset) throws BellaRiaException {

        try {
            // For the already open file, only the position changes.
            if (fileId == writeFileId && writeFile != null) {
                writeFile.seek(offset);
                return;
            }
            if (writeFile != null) {
                // The old file is synced before it is closed, so its data is on disk before writes
                // move to the next file.
                writeFileDescriptor.sync();
                writeFile.close();
            }
            // Change write file
            writeFile = open(fileId, "rw");
            writeFileDescriptor = writeFile.getFD();
            writeFileId = fileId;
            // A freshly opened RandomAccessFile is already at position 0.
            if (offset != 0) {
                writeFile.seek(offset);
            }

        } catch (IOException e) {
            throw new BellaRiaException(120002, "change write file " + "fileId:" + fileId
                    + " " + "offset" + offset);
        }

    }

    /**
     * Switch the read file to the given file id and offset
     * 
     * @param fileId
     *            file id
     * @param offset
     *            read file offset
     * @throws IOException
     * @throws BellaRiaException
     */
    protected void changeReadFile(int fileId, int offset) throws IOException, BellaRiaException {
        if (fileId == readFileId && readFile != null) {
            readFile.seek(offset);
            return;
        }
        if (readFile != null) {
            readFile.close();
        }
        // Read mode never creates a file, so a missing id fails in open.
        readFile = open(fileId, "r");
        readFileId = fileId;
        readFile.seek(offset);
    }

    /**
     * Read log data from log file
     * 
     * @param startLsn
     *            read log start LSN
     * @param lastRecLsn
     *            end LSN
     * @param lsnList
     *            Action list
     * @param direction
     *            search direction, true is forward; false is backward.
     * @return data length in bytes
     * @throws BellaRiaException
     */
    public synchronized int read(Lsn startLsn, Lsn lastRecLsn, HashMap lsnList, boolean direction)
            throws BellaRiaException {
        try {
            // Both directions rely on the read file being open at startLsn before dispatch.
            changeReadFile(startLsn.getFileId(), startLsn.getOffset());
            if (!direction) {
                return backwardRead(startLsn, lastRecLsn, lsnList);
            } else {
                return this.forwardRead(startLsn, lastRecLsn, lsnList);
            }
        } catch (IOException ioe) {
            logger.debug(ioe);
            throw new BellaRiaException(120002, ioe.toString());
        }
    }

    private int forwardRead(Lsn startLsn, Lsn lastRecLsn, HashMap lsnList) throws IOException, BellaRiaException {

        int offset = startLsn.getOffset();
        long fileLen = readFile.length();
        int bArrLen = LogManagerImpl.READ_LOG_CHUNK_SIZE;

        // The rest of the file is shorter than a chunk.
        if (fileLen - offset < bArrLen) {
            bArrLen = (int) (fileLen - offset);
        }
        byte[] dataArr = new byte[bArrLen];
        readFile.seek(offset);
        int readBytes = readFile.read(dataArr, 0, bArrLen);
        if (readBytes != bArrLen) {
            throw new BellaRiaException(120002, "Read file failed. Lsn " + startLsn.toString()
                    + " does not exist. Need:" + bArrLen + " Read:" + readBytes);
        }

        // Parse the byte array which has a variable number of records.
        return forwardParseRecords(dataArr, startLsn, lastRecLsn, lsnList);
    }

    private int forwardParseRecords(byte[] dataArr, Lsn startLsn, Lsn lastRecLsn, HashMap lsnList)
            throws BellaRiaException {
        int arrOffset = 0;
        int prevOffset = 0;
        int fileid = startLsn.getFileId();
        int offset = startLsn.getOffset();
        int lastFileid = 0;
        int lastOffset = 0;
        if (lastRecLsn != null) {
            lastFileid = lastRecLsn.getFileId();
            lastOffset = lastRecLsn.getOffset();
        }

        // A record is taken only when more than a header's worth of bytes remain in the chunk.
        while ((arrOffset < dataArr.length) && (dataArr.length - arrOffset > Hdr.getHdrLength())) {
            Hdr hdr = new Hdr();
            if (!hdr.read(dataArr, arrOffset)) {
                // Invalid data.
                break;
            }

            short len = hdr.getLength();
            // Each header's prevOffset must equal the file offset of the record before it in this
            // chunk. The first record parsed is not checked.
            if (prevOffset != 0 && hdr.getPrevOffset() != prevOffset) {
                throw new BellaRiaException(120000, "log header is " + "invalid, Lsn=" + fileid
                        + ":" + (offset + arrOffset) + " header=" + hdr.getPrevOffset() + ":" + hdr.getLength()
                        + " prevOffset=" + prevOffset);
            } else {
                if (len <= 0) {
                    throw new BellaRiaException(120000, "log length is invalid, Lsn=" + fileid
                            + ":" + (offset + arrOffset) + " prevOffset:" + hdr.getPrevOffset() + " length:" + len);
                }
                // A record cut off at the end of the chunk is left out. The returned byte count
                // then ends at the last whole record.
                if (dataArr.length - arrOffset < len) {
                    break;
                }
            }
            prevOffset = offset + arrOffset;
            Lsn rlsn = new Lsn(fileid, prevOffset);
            byte[] data = new byte[hdr.getLength()];
            System.arraycopy(dataArr, arrOffset, data, 0, hdr.getLength());
            lsnList.put(rlsn, data);

            arrOffset += hdr.getLength();
            // Stop once the record at lastRecLsn has been read.
            if ((lastRecLsn != null) && (fileid == lastFileid) && (rlsn.getOffset() == lastOffset)) {
                break;
            }
        }
        return arrOffset;
    }

    private int backwardRead(Lsn startLsn, Lsn lastRecLsn, HashMap lsnList) throws IOException, BellaRiaException {
        int lastLogRecLen = getLsnRecordLength(startLsn);
        // End of log file
        if (lastLogRecLen == -1) {
            return 0;
        }
        if (lastLogRecLen > LogManagerImpl.READ_LOG_CHUNK_SIZE) {
            throw new BellaRiaException(120013);
        }
        if (lastLogRecLen <= Hdr.getHdrLength()) {
            throw new BellaRiaException(120007, "log length is smaller than Hdr,"
                    + "lsn=" + startLsn.toString());
        }
        // The chunk ends exactly at the end of the record at startLsn and reaches back as far as a
        // chunk allows. For example, a 100-byte record at offset 300 gives usedLen 400. With a
        // larger chunk size, all 400 bytes from the start of the file are read.
        int usedLen = startLsn.getOffset() + lastLogRecLen;
        int bArrLen = LogManagerImpl.READ_LOG_CHUNK_SIZE;
        if (usedLen < bArrLen) {
            bArrLen = usedLen;
        }

        byte[] dataArr = new byte[bArrLen];
        readFile.seek(usedLen - bArrLen);
        int readBytes = readFile.read(dataArr, 0, bArrLen);
        if (readBytes != bArrLen) {
            throw new BellaRiaException(120002, "Read file failed. Lsn " + startLsn.toString()
                    + " does not exist. Need:" + bArrLen + " Read:" + readBytes);
        }
        byte[] data = new byte[lastLogRecLen];
        // The record at startLsn is the last lastLogRecLen bytes of the chunk.
        System.arraycopy(dataArr, bArrLen - lastLogRecLen, data, 0, lastLogRecLen);
        lsnList.put(new Lsn(startLsn), data);
        return backwardParseRecords(dataArr, startLsn, lastRecLsn, lsnList, lastLogRecLen);
    }

    private int getLsnRecordLength(Lsn startLsn) throws IOException, BellaRiaException {
        int fileId = startLsn.getFileId();
        int offset = startLsn.getOffset();

        long fileLen = readFile.length();

        if (fileLen <= Lsn.getLsnLength()) {
            throw new BellaRiaException(120004);
        }

        int hdrLen = Hdr.getHdrLength();
        // Fewer bytes than a header, or than the record's stated length, are treated as a partly
        // written tail. The file is cut at offset and -1 reports the end of the log.
        if ((fileLen - offset) <= hdrLen) {
            // truncate goes through the write handle and leaves no write file open.
            truncate(fileId, offset);
            return -1;
        }
        byte[] hdrArr = new byte[hdrLen];
        readFile.seek(offset);
        readFile.read(hdrArr, 0, hdrLen);
        Hdr hdr = new Hdr();
        if (!hdr.read(hdrArr, 0)) {
            throw new BellaRiaException(120017);
        }
        int logRecLen = hdr.getLength();
        if ((fileLen - offset) < logRecLen) {
            truncate(fileId, offset);
            return -1;
        }
        return logRecLen;
    }

    private int backwardParseRecords(byte[] dataArr, Lsn startLsn, Lsn lastRecLsn, HashMap lsnList, int lastLogRecLen)
            throws BellaRiaException {
        Hdr hdr = new Hdr();
        // The header of the last record is invalid, nothing to parse.
        if (!hdr.read(dataArr, dataArr.length - lastLogRecLen)) {
            return 0;
        }
        int fileid = startLsn.getFileId();
        int offset = dataArr.length - lastLogRecLen;
        int lastFileOffset = startLsn.getOffset();
        int thisFileOffset = 0;

        // The value 1 only lets the loop start. Each pass sets it before use.
        int arrOffset = 1;
        int lastFileid = 0;
        int lastOffset = 0;
        if (lastRecLsn != null) {
            lastFileid = lastRecLsn.getFileId();
            lastOffset = lastRecLsn.getOffset();
        }

        // Records are laid out back to back, so a record's length is the gap between its start and
        // the start of the record after it. Each step follows the header's prevOffset link one
        // record back. With lastRecLsn set, the walk goes on only while that LSN lies in a later
        // file or at a greater offset than the record last added.
        while (arrOffset > 0 && (lastRecLsn == null || lastFileid > fileid || lastOffset > lastFileOffset)) {
            thisFileOffset = hdr.getPrevOffset();
            // A negative link ends the chain. A zero link from offset 0 means the first record of
            // the file was reached.
            if (thisFileOffset < 0 || (thisFileOffset == 0 && lastFileOffset == 0)) {
                break;
            }

            int thisRecordLen = lastFileOffset - thisFileOffset;
            arrOffset = offset - thisRecordLen;
            // The earlier record starts before the bytes read into the chunk.
            if (arrOffset < 0) {
                break;
            }
            Lsn rlsn = new Lsn(fileid, thisFileOffset);
            if (!hdr.read(dataArr, arrOffset)) {

                // Invalid header, stop here

                return dataArr.length - offset;

            }
            short len = hdr.getLength();

            // Length is larger than maximum of length, throw an exception.
            if (len > LogManagerImpl.READ_LOG_CHUNK_SIZE) {
                throw new BellaRiaException(120013);
            }
            if (len + arrOffset > dataArr.length) {
                throw new BellaRiaException(120007, "log length is smaller than Hdr,"
                        + "lsn=" + fileid + ":" + thisFileOffset);
            } else if (len <= 0) {
                throw new BellaRiaException(120000, "log length is invalid, lsn=" + fileid
                        + ":" + thisFileOffset);
            }
            byte[] data = new byte[hdr.getLength()];
            System.arraycopy(dataArr, arrOffset, data, 0, hdr.getLength());
            lsnList.put(rlsn, data);
            offset = arrOffset;
            lastFileOffset = thisFileOffset;
        }

        return dataArr.length - offset;
    }

    /**
     * Truncate the corruption log file.
     * 
     * @param fileId
     * @param offset
     * @throws BellaRiaException
     */
    public void truncate(int fileId, int offset) throws BellaRiaException {
        // The position passed is irrelevant because only the length is changed.
        changeWriteFile(fileId, 0);
        try {
            writeFile.setLength(offset);
            writeFile.close();
        } catch (IOException e) {
            throw new BellaRiaException(120002, "truncate " + "fileId:" + fileId + " "
                    + "offset" + offset);
        }
        // Clearing the id makes the next write reopen the file instead of using the closed handle.
        writeFile = null;
        writeFileId = 0;
    }

    /**
     * Get the first LSN in current directory.
     * 
     * @return First LSN
     * @throws BellaRiaException
     */
    public Lsn getFirstLsn() throws BellaRiaException {
        int fid = getFirstFileIdInDir();
        // An id of 0 means no log file was found. The first file must hold more than one LSN's
        // worth of bytes.
        if (fid > 0) {
            String filename = getFullFileName(fid);
            File logFile = new File(filename);
            if (!logFile.exists()) {
                throw new BellaRiaException(120001);
            } else {
                long logFileLen = logFile.length();
                int lsnLen = Lsn.getLsnLength();
                if (logFileLen <= lsnLen) {
                    throw new BellaRiaException(120004);
                } else {
                    return new Lsn(fid, 0);
                }
            }
        }
        throw new BellaRiaException(120001);
    }

    /**
     * Get the last log file id in current directory.
     * 
     * @return last file id in current directory
     */
    public int getLastFileIdInDir() {
        int lastFid = 0;

        File dir = new File(logFilePath);
        String[] subFile = dir.list();
        for (int i = 0; i < subFile.length; i++) {
            String s = subFile[i];
            if (s.startsWith(LOG_NAME_PREFIX)) {
                try {
                    int fid = Integer.parseInt(s.substring(LOG_NAME_PREFIX.length()));
                    if (fid > lastFid) {
                        lastFid = fid;
                    }
                } catch (NumberFormatException e) {
                    /* Ignore file names that don't parse. */
                }
            }
        }
        return lastFid;
    }

    /**
     * Get the first log file id in current directory.
     * 
     * @return first file id in current directory
     */
    public int getFirstFileIdInDir() {
        int firstFid = 0;

        File dir = new File(logFilePath);
        String[] subFile = dir.list();
        for (int i = 0; i < subFile.length; i++) {
            String s = subFile[i];
            if (s.startsWith(LOG_NAME_PREFIX)) {
                try {
                    int fid = Integer.parseInt(s.substring(LOG_NAME_PREFIX.length()));
                    if (firstFid == 0 || fid < firstFid) {
                        firstFid = fid;
                    }
                } catch (NumberFormatException e) {
                    /* Ignore file names that don't parse. */
                }
            }
        }
        return firstFid;
    }

    /**
     * Remove the outdated log files which don't store any active data.
     * 
     * @param lsn
     *            NULL or LSN; log files with a smaller file id are deleted
     */
    public synchronized void deleteOutdatedLogFiles(Lsn lsn) {
        if (lsn == null) {
            return;
        }
        int fid = lsn.getFileId();

        File dir = new File(logFilePath);
        String[] subFile = dir.list();
        for (int i = 0; i < subFile.length; i++) {
            String s = subFile[i];
            if (s.startsWith(LOG_NAME_PREFIX)) {
                try {
                    // Get the file id
                    int id = Integer.parseInt(s.substring(LOG_NAME_PREFIX.length()));
                    // Only files with a smaller id are removed. The file holding lsn is kept.
                    if (id < fid) {
                        // Delete the outdated log file
                        File currFile = new File(logFilePath + s);
                        if (currFile.exists()) {
                            currFile.delete();
                        }
                    }
                } catch (NumberFormatException e) {
                    /* Ignore file names that don't parse. */
                }
            }
        }
    }

    /**
     * Get the last lsn
     * 
     * @param offset
     * @return last LSN, or null if there is no log file
     * @throws BellaRiaException
     */
    public Lsn getLastLsn(int[] offset) throws BellaRiaException {
        // A return of 0 means the directory holds no log file.
        int fileId = getLastFileIdInDir();
        if (fileId > 0) {
            return getLastLsn(fileId, offset);
        }
        return null;
    }

    /**
     * Get a newest LSN in file of fileId
     * 
     * @param fileId
     * @return Newest LSN
     * @throws BellaRiaException
     */
    protected Lsn getLastLsn(int fileId, int[] offset) throws BellaRiaException {
        Lsn latestLsn = new Lsn();
        byte[] lastLsnArr = new byte[Lsn.getLsnLength()];
        try {
            RandomAccessFile rfile = open(fileId, "r");
            int len = (int) rfile.length();
            if (len <= Lsn.getLsnLength()) {
                rfile.close();
                throw new BellaRiaException(120004);
            }

            rfile.seek(len - Lsn.getLsnLength());
            rfile.read(lastLsnArr, 0, Lsn.getLsnLength());
            rfile.close();
            // The trailing LSN is used only if it parses and names this same file. Otherwise the
            // file is scanned from its beginning.
            if (latestLsn.read(lastLsnArr, 0) && latestLsn.getFileId() == fileId) {

                if (offset != null) {
                    // offset[0] receives the file length minus the trailing LSN, which is where
                    // the log data ends.
                    offset[0] = (len - Lsn.getLsnLength());
                }
                return latestLsn;
            } else {
                return getLastLsnFromFileBegin(fileId, offset);
            }
        } catch (FileNotFoundException fnf) {
            return new Lsn(LogManager.FIRSTREC_LSN);
        } catch (Exception e) {
            return getLastLsnFromFileBegin(fileId, offset);
        }
    }

    /**
     * Get LSN at the end of file
     * 
     * @param fileId
     *            File id
     * @return Newest LSN
     * @throws BellaRiaException
     */
    public Lsn getLastLsnFromFileBegin(int fileId, int[] offset) throws BellaRiaException {
        if (fileId <= 0) {
            return null;
        }
        int hdrLen = Hdr.getHdrLength();
        // The scan reads four read chunks at a time.
        int chunkLen = LogManagerImpl.READ_LOG_CHUNK_SIZE * 4;
        RandomAccessFile rfile = null;
        try {
            boolean earlyExit = true;
            // Existence is checked first because opening in "rw" mode would create a missing file.
            File aFile = new File(getFullFileName(fileId));
            if (aFile.exists()) {
                rfile = open(fileId, "rw");
                if (rfile.length() <= hdrLen) {
                    rfile.close();
                } else {
                    earlyExit = false;
                }
            }
            // A missing file, or one no longer than a header, sends the scan to the previous file
            // id. File id 1 is the lowest, and yields FIRSTREC_LSN with offset 0.
            if (earlyExit) {
                // If the last file is empty, we should scan to earlier log
                // file.
                if (fileId == 1) {
                    if (offset != null) {
                        offset[0] = 0;
                    }
                    return new Lsn(LogManager.FIRSTREC_LSN);
                } else {
                    return getLastLsnFromFileBegin(fileId - 1, offset);
                }
            }

            int lastOffset = 0;
            int offsetInFile = 0;
            byte[] chunkArr = new byte[chunkLen];
            long fileLen = rfile.length();

            Hdr hdr = new Hdr();
            int offsetInChunk = 0;
            int logRecLen = 0;
            int lastLogRecLen = 0;
            int lastOffsetInChunk = 0;
            boolean eof = false;
            while (!eof && offsetInFile < fileLen) {
                rfile.seek(offsetInFile);
                int readBytes = rfile.read(chunkArr, 0, chunkLen);
                if (readBytes != chunkLen) {
                    eof = true;
                }
                offsetInChunk = 0;
                lastOffsetInChunk = 0;
                // The inner loop handles one record per pass. Only an accepted record reaches
                // continue. An invalid header, a broken prevOffset link, a bad length, or a record
                // past the bytes read all fall through to the break. A BellaRiaException from
                // hdr.read is treated the same way.
                while (offsetInChunk < readBytes - hdrLen) {
                    try {
                        if (hdr.read(chunkArr, offsetInChunk)) {
                            int recLen = 0;
                            // At the start of a chunk, the expected link is the start of the last
                            // record accepted so far. A value of 0, as for the first record in the
                            // file, skips the check.
                            if (offsetInChunk == 0) {
                                recLen = lastOffset;
                            } else {
                                recLen = offsetInFile + lastOffsetInChunk;
                            }
                            logRecLen = hdr.getLength();

                            if (recLen != 0 && hdr.getPrevOffset() != recLen) {
                                eof = true;
                            } else {
                                if (logRecLen > 0 && logRecLen <= LogManagerImpl.MAX_LOG_RECORD_SIZE) {
                                    if ((offsetInChunk + logRecLen) <= readBytes) {
                                        lastLogRecLen = logRecLen;
                                        lastOffsetInChunk = offsetInChunk;
                                        offsetInChunk += logRecLen;
                                        continue;
                                    }
                                } else {
                                    eof = true;
                                }
                            }
                        }
                    } catch (BellaRiaException ce) {
                    }
                    break;
                }

                // If reaches the valid end, break at the first check;
                // a chunk that takes no record leaves both at the last valid record.
                if (offsetInChunk == 0) {
                    break;
                }
                lastOffset = offsetInFile + lastOffsetInChunk;
                offsetInFile = lastOffset + lastLogRecLen;
            }

            if (offset != null) {
                offset[0] = offsetInFile;
            }

            // The file is cut at the end of the last valid record, which drops the trailing LSN
            // and any partial bytes. offset[0] therefore holds the resulting file length.
            if (offsetInFile != rfile.length()) {
                rfile.setLength(offsetInFile);
                logger.info("Truncate log file " + getFileName(fileId) + " to " + offsetInFile + " bytes.");
            }

            return new Lsn(fileId, lastOffset);
        } catch (Exception e) {
            // The error means that the log file is corrupted.
            if (fileId == 1) {
                if (offset != null) {
                    offset[0] = 0;
                }
                return new Lsn(LogManager.FIRSTREC_LSN);
            } else {
                return getLastLsnFromFileBegin(fileId - 1, offset);
            }
        } finally {
            if (rfile != null) {
                try {
                    rfile.close();
                    rfile = null;
                } catch (IOException e) {
                    // A failed close replaces whatever this method was about to return.
                    throw new BellaRiaException(120002, e);
                }
            }
        }

    }

}
