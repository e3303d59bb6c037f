/*
 * Logs the freeing of a page together with the values needed to rebuild its header. These are the
 * page flag, the previous and next page numbers, and either a key type for B-tree pages or a docid
 * for data pages. In serialized form, keyType and docid share one four-byte slot after the links,
 * with keyType written over its first byte. doRedo returns the page to the buffer manager's free
 * list and, for a normal data page, also calls removeLatestDataPage for its docid. doUndo writes
 * the logged values back to fixed positions in the page array.
 */
package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTree;
import org.bellaria.db.index.btree.BTreeSpec;
import org.bellaria.db.index.btree.DataPage;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.log.LogRecord;

/**
 * Record free page
 */
public class BTreeFreePageLogRecord extends BTreeLogRecord {

	private static final Logger logger = Logger.getLogger(BTreeFreePageLogRecord.class);	
	
	private static PageBufferManager bpm = PageBufferManager.getInstance();

	/** log record fields */
	private byte pageFlag;    /* page's flag */
	private int prevPage;     /* the prev page number */
	private int nextPage;     /* the next page number */
	private byte keyType;
	
	/**
	 * Read by redo and undo only when the flag marks a data page; B-tree pages use keyType
	 * instead.
	 */
	private int docid;
	
	/**
	 * Serialized widths: 1 byte for the flag and 4 for each page link.
	 */
	static int PAGEFLAG_SIZE = 1;
	static int PREVPAGE_SIZE = 4;
	static int NEXTPAGE_SIZE = 4;
	static byte KEYTYPE_SIZE = 1;

	/** constructor */
	public BTreeFreePageLogRecord() {
		super.setType(LOG_BTREE_FREE_PAGE);
	}

	public BTreeFreePageLogRecord(int treeId, int newPageNum, int newTxnId,
			int newPageFlag, int newPrevPage, int newNextPage, byte keyType,int docid,
			short btreeType) {

		super(treeId, newPageNum, newTxnId, btreeType);

		pageFlag = (byte) newPageFlag;
		prevPage = newPrevPage;
		nextPage = newNextPage;
		this.keyType = keyType;
		this.docid = docid;
		super.setType(LOG_BTREE_FREE_PAGE);
	}

	public byte getPageFlag() {
		return pageFlag;
	}

	public int getPrevPage() {
		return prevPage;
	}

	public int getNextPage() {
		return nextPage;
	}

	public byte getKeyType(){
		return keyType;
	}

	public int getDocid(){
		return docid;
	}
	
	public boolean read(byte[] bytes, int start) throws BellaRiaException {
		super.read(bytes, start);
		int step = start + super.getRecordLength();

		pageFlag = bytes[step];
		step += PAGEFLAG_SIZE;

		prevPage = ByteTool.bytesToInt(bytes,step,LogRecord.msbFirst);
		step += PREVPAGE_SIZE;

    	nextPage = ByteTool.bytesToInt(bytes,step,LogRecord.msbFirst);
    	step += NEXTPAGE_SIZE;

    	// key type shares its byte with the high byte of the docid
    	keyType = bytes[step];
    	// Zeroing the shared byte keeps keyType out of docid, and restoring it afterwards leaves
    	// the caller's buffer as it was.
    	bytes[step] = 0;
    	docid = ByteTool.bytesToInt(bytes,step,LogRecord.msbFirst);
    	bytes[step] = keyType;
		return true;
	}

	protected boolean doRedo(byte[] page) throws BellaRiaException {

		try{
			bpm.addToFreeList(treeId, super.getPageNum(), new Integer(super
                    .getTxnId()));
			
			// Every page goes to the free list first; only normal data pages also get the
			// removeLatestDataPage call.
			if(DataPage.isNormalDataPage(pageFlag)){
				bpm.removeLatestDataPage(docid, treeId, super.getPageNum(), new Integer(super
                        .getTxnId()));
			}
    	    return true;
    	}catch (Exception e) {
    		logger.debug(e);
    		throw new BellaRiaException(120016, e.toString());
    	}
		
	}

	protected boolean doUndo(byte[] page) throws BellaRiaException {
		
		try {
    		// The literal 28 goes to bytes 24..25 and PAGE_SIZE to 26..27, then page number, prev
    		// and next fill bytes 0..11, and the flag, as a four-byte int, fills bytes 20..23.
    		System.arraycopy(ByteTool.shortToBytes((short)28),0,
                             page,24,2);
    		System.arraycopy(ByteTool.shortToBytes((short)BTreeSpec.PAGE_SIZE),0, page,
                             26,2);	
    		System.arraycopy(ByteTool.intToBytes(super.getPageNum()), 0, page, 
                             0, 4);
    		System.arraycopy(ByteTool.intToBytes(prevPage), 0, page,
                             4, 4);
    		System.arraycopy(ByteTool.intToBytes(nextPage), 0, page,
                             8, 4);
    		System.arraycopy(ByteTool.intToBytes(pageFlag), 0, page,
                             20, 4);
    		if(isBTreePage(pageFlag)){
    			page[15]=keyType;		
    		} else if(isDataPage(pageFlag)){
    			// Only the last BTree.DOCID_SIZE bytes of the docid's four-byte form are written,
    			// starting at byte 12.
    			byte[] docidArr=ByteTool.intToBytes(docid, LogRecord.msbFirst);
    			docidArr = ByteTool.subByteArray(docidArr, docidArr.length-BTree.DOCID_SIZE, BTree.DOCID_SIZE);
    			System.arraycopy(docidArr, 0, page,12, docidArr.length);
    		}
    		return true;
    	}catch (Exception e) {
    		logger.debug(e);
    		throw new BellaRiaException(120015, e.toString());
    	}
	}

	public void print() throws BellaRiaException {
		super.print();
		logger.debug(" flag:" + getPageFlag());
		logger.debug(" prev_pg:" + getPrevPage() + " next_pg:" + nextPage+
				(isBTreePage(pageFlag)?" keytype="+keyType:" docid="+docid));
	}

	public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		int step = start + super.getRecordLength();

		byteArray[step] = pageFlag;
		step += PAGEFLAG_SIZE;

		ByteTool.intToBytes(byteArray, step, prevPage,msbFirst);
		step += PREVPAGE_SIZE;

		ByteTool.intToBytes(byteArray, step, nextPage,msbFirst);
		step += NEXTPAGE_SIZE;

		// The full docid takes four bytes and the next line overwrites the first of them with
		// keyType, which read separates again.
		ByteTool.intToBytes(byteArray, step, docid,msbFirst);
		
		byteArray[step] = keyType;
				
	}

	public int getRecordLength() {
		return super.getRecordLength() + PAGEFLAG_SIZE + PREVPAGE_SIZE
				+ NEXTPAGE_SIZE + KEYTYPE_SIZE + BTree.DOCID_SIZE;
	}
}
