/*
 * Logs one byte range written into or cleared from a B-tree page: a flag choosing add or remove,
 * the position in the page, the length and the bytes themselves. toBytes writes these fields right
 * after the common B-tree record fields, and read parses them back in the same order, so both must
 * stay in step with getRecordLength. During recovery, doRedo repeats the change on the page array
 * and doUndo reverses it. Adding copies the logged bytes in, and removing overwrites the same
 * range with zeros.
 */
package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;

/**
 * Record the add/delete operation on one page
 */

public class BTreeAddRemoveLogRecord extends BTreeLogRecord {

    private static final Logger logger =
        Logger.getLogger(BTreeAddRemoveLogRecord.class);

    /** log record fields */
    private byte flag; /* insert or delete flag */
    private int offset; /* the offset of the data in this page */
    private short dataSize; /* the size of the data in this page */
    private byte[] data; /* the data */

    /**
     * Serialized widths of flag, offset and dataSize, so 7 bytes of fixed fields come before the
     * data.
     */
    static final int FLAG_SIZE = 1;
    static final int OFFSET_SIZE = 4;
    static final int DATASIZE_SIZE = 2;

    /**
     * doRedo and doUndo test only for ADD_FLAG, so any other flag value is handled as a removal.
     */
    public static final byte ADD_FLAG = 1; /* add data to this page */
    public static final byte REMOVE_FLAG = 0; /*
                                               remove data from this page
                                               */

    /** constructor */
    public BTreeAddRemoveLogRecord() {
        super.setType(LOG_BTREE_ADDREMOVE);
    }

    public BTreeAddRemoveLogRecord(int treeId,
                                   int newPageNum,
                                   int newTxnId,
                                   byte newFlag,
                                   int newOffset,
                                   byte[] newData,
                                   short btreeType) {
        super(treeId, newPageNum, newTxnId, btreeType);

        flag = newFlag;
        offset = newOffset;
        // The caller's array is stored as is, not copied, so later changes to it show up in this
        // record.
        dataSize = (short) newData.length;
        data = newData;

        super.setType(LOG_BTREE_ADDREMOVE);
    }

    public byte getFlag() {
        return flag;
    }

    public int getOffset() {
        return offset;
    }

    public short getDataSize() {
        return dataSize;
    }

    public byte[] getData() {
        return ByteTool.copyByteArray(data, 0, data.length);
    }

    public boolean read(byte[] bytes, int start)
            throws BellaRiaException {
        super.read(bytes, start);
        // super.getRecordLength() is the base record's length, not this class's override, so step
        // lands on the first field of this record.
        int step = start + super.getRecordLength();

        flag = bytes[step];
        step += FLAG_SIZE;

        offset = ByteTool.bytesToInt(bytes, step, msbFirst);
        step += OFFSET_SIZE;

        dataSize = ByteTool.bytesToShort(bytes, step, msbFirst);
        step += DATASIZE_SIZE;

        // Example: with start 0 and a base length of B, flag is at B, offset at B+1..B+4, dataSize
        // at B+5..B+6, and data runs from B+7 for dataSize bytes.
        data = ByteTool.copyByteArray(bytes, step, dataSize);

        return true;
    }

    protected boolean doRedo(byte[] page)
            throws BellaRiaException {
        boolean result = false;
        if (flag == ADD_FLAG) {
            System.arraycopy(data, 0, page, offset, dataSize);
            result = true;
        } else {
            // A zero-filled array of the logged length clears the range that the removed data
            // occupied.
            byte[] newData = new byte[data.length];

            System.arraycopy(newData, 0, page, offset, dataSize);
            result = true;
        }
        return result;
    }

    protected boolean doUndo(byte[] page)
            throws BellaRiaException {
        boolean result = false;
        // Undo of an add clears the range, and undo of a remove writes the logged bytes back; only
        // the remove branch wraps a failure as error 120015.
        if (flag == ADD_FLAG) {
            byte[] newData = new byte[data.length];

            System.arraycopy(newData, 0, page, offset, dataSize);
            result = true;
        } else {
            try {
                System.arraycopy(data, 0, page, offset, dataSize);
                result = true;
            } catch (Exception e) {
                logger.debug(e);
                result = false;
                throw new BellaRiaException(120015, e.toString());
            }
        }
        return result;
    }

    public void print()
            throws BellaRiaException {
        super.print();
        if (flag == REMOVE_FLAG) {
            logger.debug("flag=" + flag + "(delete)");
        } else {
            logger.debug("flag=" + flag + "(insert)");
        }
        logger.debug(" offset:0x" + Integer.toHexString(getOffset()));
        logger.debug(" dataSize:" + getDataSize());
        logger.debug(" data:" + ByteTool.toHexString(1, data, 0, data.length));
    }

    public void toBytes(byte[] byteArray, int start)
            throws BellaRiaException {
        super.toBytes(byteArray, start);
        int step = start + super.getRecordLength();

        byteArray[step] = flag;
        step += FLAG_SIZE;

        ByteTool.intToBytes(byteArray, step, offset, msbFirst);
        step += OFFSET_SIZE;

        ByteTool.shortToBytes(byteArray, step, dataSize);
        step += DATASIZE_SIZE;

        System.arraycopy(data, 0, byteArray, step, getDataSize());
    }

    public int getRecordLength() {
        return super.getRecordLength() + FLAG_SIZE + OFFSET_SIZE
                + DATASIZE_SIZE + getDataSize();
    }
}
