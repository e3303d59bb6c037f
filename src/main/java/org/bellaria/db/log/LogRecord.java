/*
 * Defines the common layout of a log record: a header, a one-byte record type, a four-byte
 * transaction id and the previous record's Lsn. toBytes writes these fields in that order and read
 * parses them back in the same order. Subclasses store their own content after these fields and
 * implement recover. log stores getRecordLength in the header length, so a subclass's record
 * length has to be final before log runs. print labels the type through the types array.
 */
package org.bellaria.db.log;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;

/**
 *
 * Base class for all kinds of log records.
 *
 */
public abstract class LogRecord implements Serializable {
    /**
     * @uml.property  name="logger"
     */
    private static final Logger logger = Logger.getLogger(LogRecord.logRecordClass==null?(LogRecord.logRecordClass=loadClass("org.bellaria.db.log.LogRecord")):LogRecord.logRecordClass);

    /**
     * @uml.property  name="header"
     * @uml.associationEnd  aggregation="composite" inverse="logRecord:org.bellaria.db.log.Hdr"
     */
    protected org.bellaria.db.log.Hdr header;

    /**
     * @uml.property  name="type"
     */
    protected byte type;

    /**
     * @uml.property  name="txnId"
     */
    protected int txnId;

    /**
     * @uml.property  name="prevLsn"
     * @uml.associationEnd  aggregation="composite" inverse="logRecord:org.bellaria.db.log.Lsn"
     */
    protected org.bellaria.db.log.Lsn prevLsn;


    /**
     * Byte order that ByteTool uses for the transaction id in both read and toBytes.
     */
    protected static boolean msbFirst = true;

    /**
     * Field widths in bytes, used both to advance the index in read and toBytes and to sum the
     * length in getRecordLength.
     */
    static int LOG_RECORD_TYPE_SIZE = 1;
    static int LOG_RECORD_TXNID_SIZE = 4;

    /**
     * REDO
     */
    public static final short REDO = 1;
    /**
     * UNDO
     */
    public static final short UNDO = 0;

    /**
     * Record type codes are stored in the type byte. MIN_LOG_RECORD_TYPE and MAX_LOG_RECORD_TYPE
     * bound the valid codes to 1 through 18.
     */
    public static final byte MIN_LOG_RECORD_TYPE        = 1;
    public static final byte LOG_TXN_REGOP              = 1;
    public static final byte LOG_TXN_CHILD              = 2;
    public static final byte LOG_TXN_CHECKPOINT         = 3;
    public static final byte LOG_BTREE_REPLACE          = 4;
    public static final byte LOG_BTREE_ADDREMOVE        = 5;
    public static final byte LOG_BTREE_MOVE             = 6;
    public static final byte LOG_BTREE_NEW_PAGE         = 7;
    public static final byte LOG_BTREE_FREE_PAGE        = 8;
    public static final byte LOG_BTREE_SPLIT_PAGE       = 9;
    public static final byte LOG_BTREE_MERGE_PAGE       = 10;
    public static final byte LOG_BTREE_FREE_OVERFLOWPAGE= 11;
    public static final byte LOG_BTREE_SPEC             = 12;
    public static final byte LOG_BTREE_INSERT_NODE      = 13;
    public static final byte LOG_TXN_FUZZY_CHECKPOINT   = 14;
    public static final byte LOG_FILE_OPERATION         = 15;
    public static final byte LOG_BTREE_INSERT_LEAF_NODE = 16;
    public static final byte LOG_DELETE_FILES           = 17;
    public static final byte LOG_FREE_PAGE_WITH_DATA    = 18;
    public static final byte MAX_LOG_RECORD_TYPE        = 18;


    /**
     * Constructor Descriptions: Constructs a log record.
     */

    protected LogRecord() {
        // Both objects are created up front, so read can fill them in place and print and toBytes
        // always have non-null objects to work with.
        header= new Hdr();
        prevLsn= new Lsn();
    }

    public void setHeader(Hdr header) {
        this.header = header;
    }


    public void setPrevLsn(Lsn prevLsn) {
        this.prevLsn = prevLsn;
    }


    public void setType(byte type) {
        this.type = type;
    }

    public void setTxnId(int txnId) {
        this.txnId = txnId;
    }

    public Hdr getHeader() {
        return this.header;
    }

    public Lsn getPrevLsn() {
        return this.prevLsn;
    }

    public byte getType() {
        return this.type;
    }

    public int getTxnId() {
        return this.txnId;
    }

    /**
     * common fields such as Hdr and transaction info will be loaded by this method
     * @param buf
     * @param offset
     * @return
     * @throws org.bellaria.db.exception.BellaRiaException
     */
    public boolean read(byte[] buf, int offset) throws BellaRiaException {
      // idx moves forward through the fields in the same order toBytes writes them.
      int idx = offset;
      if(buf == null)
        throw new BellaRiaException(120012);
      if(!this.header.read(buf, idx))
          throw new BellaRiaException(120017);
        // The record's total length comes from the header. Zero, or more than one read chunk, is
        // rejected before any field after the header is read.
        int loglen = this.header.getLength();

        if((loglen == 0) || (loglen > LogManagerImpl.READ_LOG_CHUNK_SIZE))
           throw new BellaRiaException(120007, "invalid log record length");

        // skip header
        idx += org.bellaria.db.log.Hdr.getHdrLength();

        // record type
        this.type = buf[idx];
        // The type byte sits right after the header and the transaction id right after it, so the
        // Lsn starts at offset + header length + 5.
        idx += LOG_RECORD_TYPE_SIZE;

        // read transaction info
        this.txnId = org.bellaria.db.helper.ByteTool.bytesToInt(buf, idx, msbFirst);
        idx += LOG_RECORD_TXNID_SIZE;
        this.prevLsn.read(buf, idx);
        // sub class to handle its own content

        return true;
    }

    /**
     * Sets the header length from the record length.
     * @return always null here.
     * @throws BellaRiaException  exception code.
     */

    protected Lsn log() throws BellaRiaException {
        // The cast keeps only the low 16 bits, so a length above 32767 would be stored wrapped.
        getHeader().setLength((short)this.getRecordLength());
        return null;
    }

    /**
     *
     * @param state REDO or UNDO
     * @return
     * @throws org.bellaria.db.exception.BellaRiaException
     */
    public abstract boolean recover(short state) throws BellaRiaException;


    /**
     * write the log record information to the debug log.
     *
     * @throws BellaRiaException  exception code.
     */

    public void print() throws BellaRiaException {
        logger.debug("");
        // Each field is logged on its own debug line.
        logger.debug("Hdr[ prev_Off:0x" + Integer.toHexString(getHeader().getPrevOffset()));
        logger.debug(" len(Rec):" + getHeader().getLength() + " ]");

        // type is used as a direct index into types, so it must lie between 0 and 18.
        logger.debug("Rec[ type:" + types[type]);
        logger.debug(" txnid:0x" + Integer.toHexString(getTxnId()));
        logger.debug(" prev_Lsn:" + getPrevLsn().toHexString() + " ]");
    }

    /**
     * Needs room for getRecordLength bytes starting at offset.
     */
    public void toBytes(byte[] buf, int offset) throws BellaRiaException {
        int idx = offset;
        this.header.toBytes(buf, idx);
        idx += Hdr.getHdrLength();
        buf[idx] = type;
        idx += LOG_RECORD_TYPE_SIZE;
        org.bellaria.db.helper.ByteTool.intToBytes(buf, idx, txnId, msbFirst);
        idx += LOG_RECORD_TXNID_SIZE;
        this.prevLsn.toBytes(buf, idx);
    }

    /**
     * The fixed part takes the header length plus 1 + 4 + 6 bytes, because an Lsn is 2 + 4 bytes.
     * That gives header length + 11 before any subclass content.
     */
    public int getRecordLength() {
        return org.bellaria.db.log.Hdr.getHdrLength() +
                LOG_RECORD_TYPE_SIZE +
                LOG_RECORD_TXNID_SIZE +
                org.bellaria.db.log.Lsn.getLsnLength();
    }

    /**
     * for log print in printable string
     */
    protected String[] types = new String[]{
            "0:LOG_REGISTER",
            "1:LOG_TXN_REGOP",
            "2:LOG_TXN_CHILD",
            "3:LOG_TXN_CHECKPOINT",
            "4:LOG_BTREE_REPLACE",
            "5:LOG_BTREE_ADDREMOVE",
            "6:LOG_BTREE_MOVE",
            "7:LOG_BTREE_NEW_PAGE",
            "8:LOG_BTREE_FREE_PAGE",
            "9:LOG_BTREE_SPLIT_PAGE",
            "10:LOG_BTREE_MERGE_PAGE",
            "11:LOG_BTREE_FREE_OVERFLOWPAGE",
            "12:LOG_BTREE_SPEC",
            "13:LOG_BTREE_INSERT_NODE",
            "14:LOG_TXN_FUZZY_CHECKPOINT" ,
            "15:LOG_FILE_OPERATION",
            "16:LOG_BTREE_INSERT_LEAF_NODE",
            "17:LOG_DELETE_FILES",
            "18:BTreeFreePageWithDataLogRecord"
    };


    /**
     * @uml.property  name="logRecordClass"
     */
    static Class logRecordClass;


	/**
	 * Resolves the class for the static logger field. A missing class becomes a
	 * NoClassDefFoundError that keeps the ClassNotFoundException as its cause.
	 */
	static Class loadClass (String className) {
		try {
			return Class.forName (className);
		} catch (java.lang.ClassNotFoundException e) {
			throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
		}
	}
}
