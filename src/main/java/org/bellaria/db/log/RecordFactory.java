package org.bellaria.db.log;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.log.logrecord.BTreeAddRemoveLogRecord;
import org.bellaria.db.log.logrecord.BTreeFreeOverflowPageLogRecord;
import org.bellaria.db.log.logrecord.BTreeFreePageLogRecord;
import org.bellaria.db.log.logrecord.BTreeFreePageWithDataLogRecord;
import org.bellaria.db.log.logrecord.BTreeInsertLeafNodeLogRecord;
import org.bellaria.db.log.logrecord.BTreeInsertNodeLogRecord;
import org.bellaria.db.log.logrecord.BTreeMergeLogRecord;
import org.bellaria.db.log.logrecord.BTreeMoveLogRecord;
import org.bellaria.db.log.logrecord.BTreeNewPageLogRecord;
import org.bellaria.db.log.logrecord.BTreeReplLogRecord;
import org.bellaria.db.log.logrecord.BTreeSpecLogRecord;
import org.bellaria.db.log.logrecord.BTreeSplitLogRecord;
import org.bellaria.db.log.logrecord.FileOperationLogRecord;
import org.bellaria.db.log.logrecord.FilesDeleteLogRecord;
import org.bellaria.db.log.logrecord.TxnChildLogRecord;
import org.bellaria.db.log.logrecord.TxnCkpLogRecord;
import org.bellaria.db.log.logrecord.TxnFuzzyCkpLogRecord;
import org.bellaria.db.log.logrecord.TxnRegopLogRecord;

/**
 * Builds the concrete log record that matches the type byte stored in a serialized record.
 */
public class RecordFactory {

    /**
     * offset is where the record starts in record, and the type byte sits Hdr.getHdrLength() bytes
     * past it. An unknown type throws BellaRiaException 120007. A buffer too short to reach the type
     * byte throws ArrayIndexOutOfBoundsException instead.
     */
    public static LogRecord createRecord(byte[] record, int offset)
            throws BellaRiaException {
        LogRecord r = null;

        byte type = record[Hdr.getHdrLength() + offset];
        // Java bytes are signed, so stored values of 128 and up read as negative and are rejected
        // here.
        if (type < 1 || type > 18) {
            throw new BellaRiaException(120007,
                                      "invalid type of this log record");
        }

        switch (type) {
        case 1:
            r = new TxnRegopLogRecord();
            break;
        case 2:
            r = new TxnChildLogRecord();
            break;
        case 3:
            r = new TxnCkpLogRecord();
            break;
        case 14:
            r = new TxnFuzzyCkpLogRecord();
            break;
        case 15:
            r = new FileOperationLogRecord();
            break;
        case 4:
            r = new BTreeReplLogRecord();
            break;
        case 5:
            r = new BTreeAddRemoveLogRecord();
            break;
        case 6:
            r = new BTreeMoveLogRecord();
            break;
        case 7:
            r = new BTreeNewPageLogRecord();
            break;
        case 8:
            r = new BTreeFreePageLogRecord();
            break;
        case 9:
            r = new BTreeSplitLogRecord();
            break;
        case 10:
            r = new BTreeMergeLogRecord();
            break;
        case 11:
            r = new BTreeFreeOverflowPageLogRecord();
            break;
        case 12:
            r = new BTreeSpecLogRecord();
            break;
        case 13:
            r = new BTreeInsertNodeLogRecord();
            break;
        case 16:
            r = new BTreeInsertLeafNodeLogRecord();
            break;
        case 18:
            r = new BTreeFreePageWithDataLogRecord();
            break;
        case 17:
            r = new FilesDeleteLogRecord();
            break;
        default:
            throw new BellaRiaException(120007,
                                      "invalid type of this log record");
        }

        // The no-arg constructors leave the fields unset, and read fills them from the same buffer
        // and start offset.
        r.read(record, offset);
        return r;
    }
}
