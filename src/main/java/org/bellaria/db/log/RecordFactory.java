/*
 * Turns a serialized log record back into an object. createRecord reads the type byte that follows
 * the common header and checks it against the allowed range. A switch then picks the matching
 * record class and creates an empty instance with its no-argument constructor. That instance
 * parses every field itself from the same buffer and offset through read. The class holds no
 * state, so the result depends only on the arguments.
 */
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

public class RecordFactory {

    /**
     * offset is where the record starts in record, and the type byte sits Hdr.getHdrLength() bytes
     * past it. An unknown type throws BellaRiaException 120007. A buffer too short to reach the type
     * byte throws ArrayIndexOutOfBoundsException instead.
     */
    public static LogRecord createRecord(byte[] record, int offset)
            throws BellaRiaException {
        // Every branch of the switch either assigns r or throws, so r is never null when read is
        // called below.
        LogRecord r = null;

        // The type byte is found by skipping the header from offset: with offset 100 and a header
        // of H bytes, it is record[100 + H].
        byte type = record[Hdr.getHdrLength() + offset];
        // Values outside the range are rejected here; a value inside the range that has no case
        // below still reaches default and gets the same 120007 error.
        if (type < LogRecord.MIN_LOG_RECORD_TYPE || type > LogRecord.MAX_LOG_RECORD_TYPE) {
            throw new BellaRiaException(120007,
                                      "invalid type of this log record");
        }

        switch (type) {
        case LogRecord.LOG_TXN_REGOP:
            r = new TxnRegopLogRecord();
            break;
        case LogRecord.LOG_TXN_CHILD:
            r = new TxnChildLogRecord();
            break;
        case LogRecord.LOG_TXN_CHECKPOINT:
            r = new TxnCkpLogRecord();
            break;
        case LogRecord.LOG_TXN_FUZZY_CHECKPOINT:
            r = new TxnFuzzyCkpLogRecord();
            break;
        case LogRecord.LOG_FILE_OPERATION:
            r = new FileOperationLogRecord();
            break;
        case LogRecord.LOG_BTREE_REPLACE:
            r = new BTreeReplLogRecord();
            break;
        case LogRecord.LOG_BTREE_ADDREMOVE:
            r = new BTreeAddRemoveLogRecord();
            break;
        case LogRecord.LOG_BTREE_MOVE:
            r = new BTreeMoveLogRecord();
            break;
        case LogRecord.LOG_BTREE_NEW_PAGE:
            r = new BTreeNewPageLogRecord();
            break;
        case LogRecord.LOG_BTREE_FREE_PAGE:
            r = new BTreeFreePageLogRecord();
            break;
        case LogRecord.LOG_BTREE_SPLIT_PAGE:
            r = new BTreeSplitLogRecord();
            break;
        case LogRecord.LOG_BTREE_MERGE_PAGE:
            r = new BTreeMergeLogRecord();
            break;
        case LogRecord.LOG_BTREE_FREE_OVERFLOWPAGE:
            r = new BTreeFreeOverflowPageLogRecord();
            break;
        case LogRecord.LOG_BTREE_SPEC:
            r = new BTreeSpecLogRecord();
            break;
        case LogRecord.LOG_BTREE_INSERT_NODE:
            r = new BTreeInsertNodeLogRecord();
            break;
        case LogRecord.LOG_BTREE_INSERT_LEAF_NODE:
            r = new BTreeInsertLeafNodeLogRecord();
            break;
        case LogRecord.LOG_FREE_PAGE_WITH_DATA:
            r = new BTreeFreePageWithDataLogRecord();
            break;
        case LogRecord.LOG_DELETE_FILES:
            r = new FilesDeleteLogRecord();
            break;
        default:
            throw new BellaRiaException(120007,
                                      "invalid type of this log record");
        }

        // read gets the record's start, not the type position, because each record parses the
        // common header first and then its own fields after it.
        r.read(record, offset);
        return r;
    }
}
