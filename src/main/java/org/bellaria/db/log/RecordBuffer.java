package org.bellaria.db.log;

import java.util.HashMap;
import java.util.Vector;

import org.bellaria.db.exception.BellaRiaException;

/**
 * Class: RecordBuffer
 */

class RecordBuffer {
    /**
     * Records are appended at bufferTop and stay in memory until writeToDisk empties the buffer.
     */
    private static final int _BUFFER_SIZE = LogManagerImpl.LOG_BUFFER_SIZE;

    private byte[] rec_buf = new byte[_BUFFER_SIZE];
    private byte[] readLogRecArr = new byte[LogManagerImpl.MAX_LOG_RECORD_SIZE];

    private Vector lsnList = new Vector();
    private HashMap lsn2Off = new HashMap();
    private Vector newFileOffset = new Vector();
    private int bufferTop;

    RecordBuffer() {
    }

    /**
     * @param lsn log sequence number to identify log record uniquely
     * @param recordAsBytes log record bytes array
     * @param recordBytesLen number of bytes to store
     * @return false if the buffer has no room for the record
     */
    synchronized boolean put(Lsn lsn, byte[] recordAsBytes, int recordBytesLen) throws BellaRiaException {
        // Uses >=, so the buffer is never filled completely. For example, with a 100-byte buffer
        // and bufferTop 90, a 10-byte record is refused. On false, the caller has to flush before
        // retrying.
        if (recordBytesLen + bufferTop >= _BUFFER_SIZE)
            return false;

        // Offset 0 marks the first record of a new log file. Its position in rec_buf is passed to
        // the writer, except when it is already at position 0.
        if (((lsn.getOffset() == 0) && (bufferTop != 0))) {
            newFileOffset.add(new Integer(bufferTop));
        }

        // Keys are copies, so a later change to the caller's Lsn cannot alter lsn2Off lookups.
        Lsn newLsn= new Lsn(lsn);
        System.arraycopy(recordAsBytes, 0, rec_buf, bufferTop, recordBytesLen);
        lsnList.add(newLsn);
        lsn2Off.put(newLsn, new Integer(bufferTop));
        bufferTop += recordBytesLen;
        return true;
    }

    /**
     * @param flags 1 for the first record in the buffer, 2 for the last one
     * @return the log record, or null if none can be parsed
     */
    synchronized LogRecord get(int flags) throws BellaRiaException {
        if (bufferTop <= 0)
            return null;
        switch (flags) {
            case 1:
            {
                Hdr hdr= new Hdr();
                if (!hdr.read(rec_buf, 0))
                    return null;
                int len= hdr.getLength();
                // readLogRecArr is reused by every get, so the header length must not exceed
                // MAX_LOG_RECORD_SIZE.
                System.arraycopy(rec_buf, 0, readLogRecArr, 0, len);
                break;
            }
            case 2:
            {
                int offset= ((Integer) lsn2Off.get(lsnList.lastElement())).intValue();
                System.arraycopy(rec_buf, offset, readLogRecArr, 0, bufferTop - offset);
                break;
            }
        }

        // Records that fail to parse are reported as null, not as an exception.
        try {
            return RecordFactory.createRecord(readLogRecArr, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param lsn log sequence number of the record
     * @return the buffered log record, or null if it is not in the buffer
     */
    synchronized LogRecord get(Lsn lsn) throws BellaRiaException {
        if (bufferTop <= 0)
            return null;

        Object offset= null;
        if ((offset= lsn2Off.get(lsn)) != null) {
            int ioffset= ((Integer) offset).intValue();
            Hdr hdr= new Hdr();

            if (!hdr.read(rec_buf, ioffset))
                return null;

            int len= hdr.getLength();

            System.arraycopy(rec_buf, ioffset, readLogRecArr, 0, len);

            try {
                return RecordFactory.createRecord(readLogRecArr, 0);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Writes all buffered log records to disk and empties the buffer.
     */
    synchronized void writeToDisk(LogManagerImpl logMgr) throws BellaRiaException {
        if (lsnList.size() <= 0)
            return;

        Lsn firstLsn= (Lsn) lsnList.firstElement();
        Lsn lastLsn= (Lsn) lsnList.lastElement();

        // The buffer is cleared only after the write returns. If the write throws, the records
        // stay buffered.
        logMgr.getLogWriter().write(firstLsn, lastLsn, rec_buf, bufferTop, newFileOffset, logMgr.isShutDown());

        logMgr.setLastLsnInFlush(lastLsn);
        lsnList.removeAllElements();
        lsn2Off.clear();
        newFileOffset.removeAllElements();
        bufferTop= 0;
    }

    String dump() {
        StringBuffer buf= new StringBuffer();

        buf.append("<WriteBuffer>");
        buf.append("<ringQueue>"
                + "<bufferTop>" + bufferTop + "</bufferTop>"
                + "<currentThreshold>" + (bufferTop / _BUFFER_SIZE) + "</currentThreshold>"
                + "</ringQueue>");

        buf.append("</WriteBuffer>");

        return buf.toString();
    }
}
