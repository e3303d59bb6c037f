/*
 * Reads and writes one data node inside a DataPage: a 7-byte header (data size, flags, allocated
 * space) followed either by the value bytes or, when the overflow flag is set, by the 4-byte
 * number of the first page of an overflow chain. The one-argument-offset constructor decodes an
 * existing header from the page, while the data constructors build a node in memory whose header
 * reaches the page only through storeNode. getData follows the flag to either copy the inline
 * bytes or walk the chain through nextPage. storeNode either writes the value in place or builds a
 * fresh chain and then records its first page through setOverflowPage, logging each step when the
 * context asks for it.
 */
package org.bellaria.db.index.btree;

import org.apache.log4j.Logger;
import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.bufmgr.PageNumber;
import org.bellaria.db.log.logrecord.BTreeAddRemoveLogRecord;
import org.bellaria.db.log.logrecord.BTreeLogRecord;
import org.bellaria.db.log.logrecord.BTreeReplLogRecord;

/**
 *Data Node content
 *
			  	--------------------------------------- Data Size (4)
			  	---------------------------------------	Flags (1)
			   	---------------------------------------	Reserved space (2)
			  	---------------------------------------
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
			  	--------------------------------------- 
  
			If this data node is overflow data node , the data is a page number points to a overflow page
			here defined as an internal page, it contains a reference to the overflow page number as its child.
 */

public class DataNode {
	/**
	 * Logging
	 */
	private static final Logger logger = Logger.getLogger(AbstractBTree.class);

	private DataPage page;
	/**
	 * Byte offset of this node's header within its page; the value starts DATA_NODE_HEADER_SIZE
	 * (7) bytes later.
	 */
	private int nodeOffset;
  private short nodeSpace;
	private int dataSize;
	private byte flags;

	/**
	 * Only bit 0 (DATA_NODE_OVERFLOW_NODE) chooses between inline and chained storage in getData
	 * and storeNode; the other flag bits do not affect that choice.
	 */
	boolean isOverflow() {
		return (flags & BTreeSpec.DATA_NODE_OVERFLOW_NODE) != 0;
	}

	public int getNodeOffset() {
		return nodeOffset;
	}

	public byte getFlags() {
		return flags;
	}
	
	public boolean isDupData(){
		return (flags & BTreeSpec.DATA_NODE_DUP) == BTreeSpec.DATA_NODE_DUP;
	}
	
	public boolean isDupNext(){
		return (flags & BTreeSpec.DATA_NODE_DUP_NEXT) == BTreeSpec.DATA_NODE_DUP_NEXT;
	}

	int getBtreeId() {
		return page.btreeSpec.btree.getBtreeId();
	}

	/**
	 * Header plus value length, e.g. a 20-byte value gives 27.
	 */
	int getNodeSize() {
		return dataSize + BTreeSpec.DATA_NODE_HEADER_SIZE;
	}

	int getDataSize() {
		return dataSize;
	}

	public DataPage getPage() {
		return page;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	void setNodeSpace(short nodeSpace) {
		this.nodeSpace = nodeSpace;
	}
	
	public short getNodeSpace() {
		return nodeSpace;
	}

	public DataNode(DataPage page, int offset) {
		this.page = page;
		byte[] rawPage = this.page.getPage();
		this.nodeOffset = offset;
		// All three header fields are decoded with the tree's byte order from the spec.
		this.dataSize = ByteTool.bytesToInt(rawPage, nodeOffset + BTreeSpec.DATA_NODE_OFF_DATASIZE, this.page.btreeSpec.isMsbFirst());
		this.flags = rawPage[nodeOffset + BTreeSpec.DATA_NODE_OFF_FLAGS];
		this.nodeSpace = ByteTool.bytesToShort(rawPage, nodeOffset + BTreeSpec.DATA_NODE_OFF_ALLOCATED_SPACE, this.page.btreeSpec.isMsbFirst());
	}

	public DataNode(DataPage page, int offset, byte[] data) {
		this(page, offset, data, BTreeSpec.DATA_NODE_NORMAL);
	}

	/**
	 * Only the length of data is kept, not its bytes, and nodeSpace stays 0 unless setNodeSpace is
	 * called; storeNode later writes the header built from these fields.
	 */
	public DataNode(DataPage page, int offset, byte[] data, byte flags) {
		this.page = page;
		this.nodeOffset = offset;
		this.dataSize = data.length;
		this.flags = flags;
	}

	/**
	 * Lays out size at offset 0, flags at 4 and the allocated space at 5, matching the
	 * DATA_NODE_OFF_* constants.
	 */
	public byte[] getHeader() {
		byte[] ret = new byte[BTreeSpec.DATA_NODE_HEADER_SIZE];
		System.arraycopy(ByteTool.intToBytes(dataSize), 0, ret, 0, 4);
		ret[BTreeSpec.DATA_NODE_OFF_FLAGS] = flags;
		System.arraycopy(ByteTool.shortToBytes(this.nodeSpace), 0, ret, BTreeSpec.DATA_NODE_OFF_ALLOCATED_SPACE, 2);
		return ret;
	}

	public byte[] getData() throws BellaRiaException {
		byte[] data = new byte[dataSize];
		if (!isOverflow()) {
			System.arraycopy(page.getPage(), nodeOffset + BTreeSpec.DATA_NODE_HEADER_SIZE, data, 0, dataSize);
		} else {
			// get data from overflow pages
			PageNumber overflowPageNumber = new PageNumber(ByteTool.bytesToInt(page.getPage(), nodeOffset + BTreeSpec.DATA_NODE_HEADER_SIZE, page.btreeSpec.isMsbFirst()));
			DataPage overflowPage = new DataPage(page.btreeSpec.btree.getBtreeId(), overflowPageNumber, page.btreeSpec, page.buffer);
			// Each overflow page carries at most the page size minus the 28-byte page header, e.g.
			// 4096 - 28 = 4068 bytes.
			int freeSpace = page.btreeSpec.getPageSize() - BTreeSpec.PAGE_HEADER_SIZE;
			int dataLeft = dataSize;
			int dataStartPos = 0;

			// Example: a 10000-byte value with 4068-byte pages is read in chunks of 4068, 4068 and
			// 1864 from three chained pages.
			int dataLength = dataLeft < freeSpace ? dataLeft : freeSpace;
			while (dataLeft > 0 && dataLength > 0) {
				// do concatenated
				System.arraycopy(overflowPage.getPage(), overflowPage.upperBound, data, dataStartPos, dataLength);
				page.buffer.releasePage(overflowPage.pageNumber.getTreeId(), overflowPage.pageNumber, false);
				dataStartPos += dataLength;
				dataLeft -= dataLength;
				// A positive nextPage means more of the chain exists; if bytes remain but the
				// chain has ended, the stored size and the chain disagree and error 110022 is
				// thrown after logging both page numbers.
				if (dataLeft > 0 && overflowPage.nextPage.getPageNumber() > 0) {
					overflowPage = new DataPage(page.btreeSpec.btree.getBtreeId(), overflowPage.nextPage, page.btreeSpec, page.buffer);
					dataLength = dataLeft < freeSpace ? dataLeft : freeSpace; // to read in new page
				}else if( dataLeft > 0 && overflowPage.nextPage.getPageNumber() <= 0 ){ 
					logger.error("dataSize=" + dataSize + " dataLeft" + dataLeft 
		        + " node offset=" + getNodeOffset()
		        + " node pageNumber=" + page.pageNumber.toHexString()
		        + " overflowpage=" + overflowPage.pageNumber.toHexString() + " of " + page.buffer.getBTreeName(overflowPage.pageNumber.getTreeId())
				);
					String details = "Non-match key length in the overflow page.";
	        throw new BellaRiaException( 110022, details );
				}
			}
		}
		return data;
	}

	public void storeNode(byte[] data, byte[] oldData, KernelContext kContext) throws BellaRiaException {
		// kContext is dereferenced here, so callers must pass a non-null context.
		int txnId = kContext.getLocker();
		boolean needLog = kContext.getNeedLog();
		if (isOverflow()) {
			int freeSpace = page.btreeSpec.getPageSize() - BTreeSpec.PAGE_HEADER_SIZE;
			// Ceiling division: 10000 bytes over 4068-byte pages gives 2 full pages plus one for
			// the 1864-byte remainder, so 3.
			int overflows = data.length / freeSpace + ((data.length % freeSpace) > 0 ? 1 : 0);
			int dataStartPos = 0;
			int dataLeft = data.length;
			int dataLength = 0;
			DataPage last = page;
			PageNumber firstOverflowPageNo = null;
			for (int i = 0; i < overflows && dataLeft > 0; i++) {
				int requireSpace = dataLeft > freeSpace ? freeSpace : dataLeft;
				dataLength = dataLeft >= freeSpace ? freeSpace : dataLeft;
				// Every call allocates new overflow pages; the chain is always built from scratch
				// rather than reusing one already referenced.
				DataPage overflowPage = DataPage.newPage(page.btreeSpec, page.buffer, true, kContext, 0);
				// setLogInfo is called with false here and again with needLog after setUpperBound
				// and setPrevPage, so the header change made by those two setters is recorded
				// below as a single replace record of the whole 28-byte header.
				overflowPage.setLogInfo(txnId, false);
				if (needLog) {
					// Log for requiring a new page.
					int pgno = overflowPage.getPageNumber().getPageNumber();
					// The before image is the new page's header; the after image adds the overflow
					// flag, the lowered upper bound and the previous page link.
					byte[] oldV = ByteTool.copyByteArray(overflowPage.getPage(), 0, BTreeSpec.PAGE_HEADER_SIZE);
					byte[] newV = new byte[oldV.length];
					System.arraycopy(oldV, 0, newV, 0, oldV.length);
					// Log for flags
					System.arraycopy(ByteTool.intToBytes(BTreeLogRecord.FLAG_OVERFLOW), 0, newV, BTreeSpec.OFF_FLAGS, 4);
					// Log for upper bound
					System.arraycopy(ByteTool.shortToBytes((short) (overflowPage.upperBound - requireSpace)), 0, newV, BTreeSpec.OFF_UPPERBOUND, 2);
					// Log for prevPage
					System.arraycopy(ByteTool.intToBytes(last.pageNumber.getPageNumber(), overflowPage.btreeSpec.getMsbFirst()), 0, newV, BTreeSpec.OFF_PREVPAGE, BTreeSpec.PAGENUMBER_BYTE_SIZE);
					if (newV != oldV) {
						BTreeReplLogRecord lr = new BTreeReplLogRecord(overflowPage.getPageNumber().getTreeId(), pgno, txnId, 0, oldV, newV, overflowPage.btreeSpec.btree.getType());
						lr.log();
					}
				}
				overflowPage.setUpperBound((short) (overflowPage.upperBound - requireSpace));
				overflowPage.setPrevPage(last.pageNumber);
				overflowPage.setLogInfo(txnId, needLog);
				// The first page's number is kept for this node's reference, and its prevPage is
				// the owning data page; each later page is linked from the page before it through
				// setNextPage.
				if (i == 0) {
					firstOverflowPageNo = overflowPage.pageNumber;
				} else {
					last.setNextPage(overflowPage.pageNumber);
				}
				if (needLog) {
					int newPageNo = overflowPage.getPageNumber().getPageNumber();
					byte[] addData = ByteTool.subByteArray(data, dataStartPos, dataLength);
					BTreeAddRemoveLogRecord logRec = new BTreeAddRemoveLogRecord(overflowPage.getPageNumber().getTreeId(), newPageNo, txnId, BTreeAddRemoveLogRecord.ADD_FLAG, overflowPage.upperBound,
							addData, overflowPage.btreeSpec.btree.getType());
					// ////////////// log overflow page /////////////
					logRec.log();
				}
				// The chunk is copied to the new upperBound, filling the page up to its end.
				System.arraycopy(data, dataStartPos, overflowPage.page, overflowPage.upperBound, dataLength);
				dataStartPos += dataLength;
				dataLeft -= dataLength;
				// A previous overflow page is released as dirty only after its nextPage link to
				// the current page has been set; the final page is released after the loop.
				if (i > 0) {
					// release the page
					page.buffer.releasePage(last.pageNumber.getTreeId(), last.pageNumber, true);
				}
				last = overflowPage;
			}
			page.buffer.releasePage(last.pageNumber.getTreeId(), last.pageNumber, true);
			// The header and first-page reference are written only once the whole chain exists.
			setOverflowPage(firstOverflowPageNo, oldData);
		} else {

			// With old bytes, the change is logged as a replace at nodeOffset; without them, an
			// add record is written only when the tree type is 7.
			if (needLog) {
				// log for the data node
				int newPageNo = page.pageNumber.getPageNumber();
				byte[] newData = ByteTool.append(this.getHeader(), data);
				if (oldData != null && oldData != newData) {
					BTreeReplLogRecord logRec = new BTreeReplLogRecord(page.getPageNumber().getTreeId(), newPageNo, txnId, nodeOffset, oldData, newData, page.btreeSpec.btree.getType());
					logRec.log();
				} else if (page.btreeSpec.btree.getType() == 7) {
					BTreeAddRemoveLogRecord logRec = new BTreeAddRemoveLogRecord(page.getPageNumber().getTreeId(), newPageNo, txnId, BTreeAddRemoveLogRecord.ADD_FLAG, nodeOffset, newData,
							page.btreeSpec.btree.getType());
					logRec.log();
				}
			}
			// The header goes first and then dataSize bytes at offset + 7, so data must hold at
			// least dataSize bytes.
			System.arraycopy(this.getHeader(), 0, page.getPage(), nodeOffset, BTreeSpec.DATA_NODE_HEADER_SIZE);
			System.arraycopy(data, 0, page.getPage(), nodeOffset + BTreeSpec.DATA_NODE_HEADER_SIZE, dataSize);
		}
	}

	// a reference to an overflow page
	private void setOverflowPage(PageNumber pn, byte[] oldData) throws BellaRiaException {
		// Logging here uses the page's own needLog and txnId rather than the kernel context passed
		// to storeNode.
		if (page.needLog) {
			// log for the data node
			int newPageNo = page.getPageNumber().getPageNumber();
			byte[] newData = ByteTool.append(this.getHeader(), ByteTool.intToBytes(pn.getPageNumber()));
			if (oldData != null && newData != oldData) {
				BTreeReplLogRecord logRec = new BTreeReplLogRecord(page.getPageNumber().getTreeId(), newPageNo, page.txnId, nodeOffset, oldData, newData, page.btreeSpec.btree.getType());
				logRec.log();
			} else {
				BTreeAddRemoveLogRecord logRec = new BTreeAddRemoveLogRecord(page.getPageNumber().getTreeId(), newPageNo, page.txnId, BTreeAddRemoveLogRecord.ADD_FLAG, nodeOffset, newData,
						page.btreeSpec.btree.getType());
				logRec.log();
			}
		}
		System.arraycopy(this.getHeader(), 0, page.getPage(), nodeOffset, BTreeSpec.DATA_NODE_HEADER_SIZE);
		// This is the 4-byte page number that getData reads back at offset + 7 to find the chain.
		System.arraycopy(ByteTool.intToBytes(pn.getPageNumber()), 0, page.getPage(), nodeOffset + BTreeSpec.DATA_NODE_HEADER_SIZE, 4);
	}

	public String toString() {
		StringBuffer str = new StringBuffer("Node: " + nodeOffset + "{\n");
		str.append(page.pageNumber.toHexString());
		str.append(" dataSize: " + dataSize);
		str.append("}\n");
		return str.toString();
	}
}
