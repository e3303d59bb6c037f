/*
 * Logs the freeing of a page by saving the two used parts of its image: a head region starting at
 * byte 0 and a tail region ending at PAGE_SIZE. lowBound is the head length and upperBound the
 * index where the tail begins, so the tail length is PAGE_SIZE - upperBound. toBytes and read use
 * the layout lowBound, upperBound, head bytes, tail bytes after the common B-tree fields. doRedo
 * hands the page back to the shared buffer manager's free list, while doUndo copies both saved
 * regions back into the page array.
 */
package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;

/**
 * Record the space of free page, because we delete all data
 * belong to one page.
 */

public class BTreeFreeOverflowPageLogRecord extends BTreeLogRecord {

    private static final Logger logger =
        Logger.getLogger(BTreeFreeOverflowPageLogRecord.class);
    /**
     * One buffer manager instance is shared by all records of this class and is used only by
     * doRedo.
     */
    private static PageBufferManager bpm = PageBufferManager.getInstance();

    /** log record fields */
    private short lowBound;
    private short upperBound;
    private byte[] headArr;
    private byte[] dataArr;

    private static final int LOWBOUND_SIZE = 2;
    private static final int UPPERBOUND_SIZE = 2;

    /** constructor */
    public BTreeFreeOverflowPageLogRecord() {
        super.setType(LOG_BTREE_FREE_OVERFLOWPAGE);
    }

    public BTreeFreeOverflowPageLogRecord(int treeId,
                                          int newPageNum,
                                          int newTxnId,
                                          byte[] headArr,
                                          byte[] dataArr,
                                          short btreeType) {
        super(treeId, newPageNum, newTxnId, btreeType);

        lowBound = (short) headArr.length;
        // Example: with a head of 28 bytes and a tail of 100 bytes, lowBound is 28 and upperBound
        // is PAGE_SIZE - 100.
        upperBound = (short) (BTreeSpec.PAGE_SIZE - dataArr.length);

        this.headArr = headArr;
        this.dataArr = dataArr;

        super.setType(LOG_BTREE_FREE_OVERFLOWPAGE);
    }

    public byte[] getDataArr() {
        return ByteTool.copyByteArray(dataArr, 0, dataArr.length);
    }

    public byte[] getHeadArr() {
        return ByteTool.copyByteArray(headArr, 0, headArr.length);
    }

    public short getUpperBound() {
        return upperBound;
    }

    public short getLowBound() {
        return lowBound;
    }

    public boolean read(byte[] bytes, int start)
            throws BellaRiaException {
        super.read(bytes, start);
        int step = start + super.getRecordLength();

        lowBound = ByteTool.bytesToShort(bytes, step, msbFirst);
        step += LOWBOUND_SIZE;

        upperBound = ByteTool.bytesToShort(bytes, step, msbFirst);
        step += UPPERBOUND_SIZE;

        // The tail length is not stored but recomputed from upperBound, so read and toBytes must
        // agree on PAGE_SIZE.
        headArr = ByteTool.copyByteArray(bytes, step, lowBound);
        step += lowBound;

        dataArr = ByteTool.copyByteArray(bytes, step,
                                         BTreeSpec.PAGE_SIZE - upperBound);

        return true;
    }

    protected boolean doRedo(byte[] page)
            throws BellaRiaException {
        try {
            // Redo ignores the page array and only returns the page to the free list, wrapping any
            // failure as error 120016.
            bpm.addToFreeList(treeId,
                             super.getPageNum(),
                             new Integer(super.getTxnId()));
            return true;
        } catch (Exception e) {
            logger.debug(e);
            throw new BellaRiaException(120016, e.toString());
        }

    }

    protected boolean doUndo(byte[] page)
            throws BellaRiaException {
        try {
            // Only the head and tail are restored; bytes between lowBound and upperBound keep
            // whatever the page array already holds.
            System.arraycopy(headArr, 0, page, 0, lowBound);
            System.arraycopy(dataArr, 0, page, upperBound,
                             BTreeSpec.PAGE_SIZE - upperBound);
            return true;
        } catch (Exception e) {
            logger.debug(e);
            throw new BellaRiaException(120015, e.toString());
        }
    }

    public void print()
            throws BellaRiaException {
        super.print();
        logger.debug("lowBound:" + lowBound + " upperBound:" + upperBound);
        logger.debug("head array:" + ByteTool.toHexString(1, headArr, 0,
                                                          headArr.length));
        logger.debug("data array:" + ByteTool.toHexString(1, dataArr, 0,
                                                          dataArr.length));

    }

    public void toBytes(byte[] byteArray, int start)
            throws BellaRiaException {
        super.toBytes(byteArray, start);
        int step = start + super.getRecordLength();

        ByteTool.shortToBytes(byteArray, step, lowBound);
        step += LOWBOUND_SIZE;

        ByteTool.shortToBytes(byteArray, step, upperBound);
        step += UPPERBOUND_SIZE;

        System.arraycopy(headArr, 0, byteArray, step, lowBound);
        step += lowBound;

        System.arraycopy(dataArr, 0, byteArray, step, BTreeSpec.PAGE_SIZE
                - upperBound);
    }

    /**
     * Example: with a base length of B, lowBound 28 and upperBound PAGE_SIZE - 100, the record
     * takes B + 2 + 2 + 28 + 100 bytes.
     */
    public int getRecordLength() {
        return super.getRecordLength() + LOWBOUND_SIZE + UPPERBOUND_SIZE
                + lowBound + (BTreeSpec.PAGE_SIZE - upperBound);
    }
}
