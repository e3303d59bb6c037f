package org.bellaria.db.index.btree;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;
import org.bellaria.db.log.logrecord.BTreeFreeOverflowPageLogRecord;
import org.bellaria.db.log.logrecord.BTreeFreePageLogRecord;
import org.bellaria.db.log.logrecord.BTreeFreePageWithDataLogRecord;
import org.bellaria.db.log.logrecord.BTreeInsertLeafNodeLogRecord;
import org.bellaria.db.log.logrecord.BTreeInsertNodeLogRecord;
import org.bellaria.db.log.logrecord.BTreeNewPageLogRecord;
import org.bellaria.db.log.logrecord.BTreeReplLogRecord;

/**
 * The 28-byte header that btree, data and overflow pages share (offsets in BTreeSpec): own page
 * number, previous and next page, doc id, key type, flags, lower bound (end of the slot array that
 * starts at 28) and upper bound (start of the node contents, which grow down from the page end).
 * Every change is written the way the redo of its log record replays it, and is logged first when
 * needLog is set.
 */
public abstract class AbstractPage {

	public BTreeSpec btreeSpec;
	public PageBufferManager buffer;
	/** The pinned frame, null when the page doesn't exist. */
	public byte[] page;
	/** A copy of the page number given, with the tree id set. */
	public PageNumber pageNumber;
	public PageNumber prevPage;
	public PageNumber nextPage;
	public short lowerBound;
	public short upperBound;
	/** Whether changes are logged, and for which transaction. */
	boolean needLog;
	int txnId;

	protected AbstractPage(int treeId, PageNumber pn, BTreeSpec spec, PageBufferManager buffer) throws BellaRiaException {
		this.btreeSpec = spec;
		this.buffer = buffer;
		pageNumber = new PageNumber(pn);
		pageNumber.setTreeId(treeId);
		page = buffer.getPage(treeId, pageNumber);
		readHeader();
	}

	void readHeader() {
		prevPage = new PageNumber(page == null ? -1 : getInt(BTreeSpec.OFF_PREVPAGE));
		prevPage.setTreeId(getTreeId());
		nextPage = new PageNumber(page == null ? -1 : getInt(BTreeSpec.OFF_NEXTPAGE));
		nextPage.setTreeId(getTreeId());
		if (page != null) {
			lowerBound = getShort(BTreeSpec.OFF_LOWERBOUND);
			upperBound = getShort(BTreeSpec.OFF_UPPERBOUND);
		}
	}

	/**
	 * Allocates a page for the tree and logs it; the caller pins it and calls init.
	 */
	static PageNumber allocate(BTreeSpec spec, PageBufferManager buffer, KernelContext kc, int flag, int docId) throws BellaRiaException {
		int treeId = spec.btree.getBtreeId();
		PageNumber pn = buffer.allocatePage(treeId, kc);
		if (kc != null && kc.getNeedLog()) {
			new BTreeNewPageLogRecord(treeId, pn.getPageNumber(), kc.getLocker(), flag, docId, spec.btree.getType()).log();
		}
		return pn;
	}

	/** Writes an empty page header, as the redo of BTreeNewPageLogRecord does. */
	void init(int flag, KernelContext kc) throws BellaRiaException {
		setLogInfo(kc);
		ByteTool.shortToBytes(page, BTreeSpec.OFF_LOWERBOUND, (short) BTreeSpec.PAGE_HEADER_SIZE);
		ByteTool.shortToBytes(page, BTreeSpec.OFF_UPPERBOUND, (short) BTreeSpec.PAGE_SIZE);
		ByteTool.intToBytes(page, BTreeSpec.OFF_PAGENUMBER, pageNumber.getPageNumber());
		ByteTool.intToBytes(page, BTreeSpec.OFF_PREVPAGE, -1);
		ByteTool.intToBytes(page, BTreeSpec.OFF_NEXTPAGE, -1);
		ByteTool.intToBytes(page, BTreeSpec.OFF_FLAGS, flag);
		readHeader();
	}

	public byte[] getPage() {
		return page;
	}

	public PageNumber getPageNumber() {
		return pageNumber;
	}

	public BTreeSpec getBtreeSpec() {
		return btreeSpec;
	}

	public PageBufferManager getBuffer() {
		return buffer;
	}

	int getTreeId() {
		return pageNumber.getTreeId();
	}

	short getType() {
		return btreeSpec.btree.getType();
	}

	int getInt(int off) {
		return ByteTool.bytesToInt(page, off, btreeSpec.isMsbFirst());
	}

	short getShort(int off) {
		return ByteTool.bytesToShort(page, off, btreeSpec.isMsbFirst());
	}

	int getCount() {
		return (lowerBound - BTreeSpec.PAGE_HEADER_SIZE) / 2;
	}

	short getSlot(int i) {
		return getShort(BTreeSpec.PAGE_HEADER_SIZE + 2 * i);
	}

	public void setLogInfo(int txnId, boolean needLog) {
		this.txnId = txnId;
		this.needLog = needLog;
	}

	void setLogInfo(KernelContext kc) throws BellaRiaException {
		if (kc != null) {
			setLogInfo(kc.getLocker(), kc.getNeedLog());
		}
	}

	/** Unpins the page. */
	public void release(boolean dirty) {
		buffer.releasePage(getTreeId(), pageNumber, dirty);
	}

	/** Marks the page dirty and keeps it pinned. */
	void dirty() throws BellaRiaException {
		buffer.getPage(getTreeId(), pageNumber);
		buffer.releasePage(getTreeId(), pageNumber, true);
	}

	/** Replaces the bytes at off, logged as a BTreeReplLogRecord. */
	void write(int off, byte[] bytes) throws BellaRiaException {
		if (needLog) {
			new BTreeReplLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, off,
					ByteTool.copyByteArray(page, off, bytes.length), bytes, getType()).log();
		}
		System.arraycopy(bytes, 0, page, off, bytes.length);
		readHeader();
	}

	public void setPrevPage(PageNumber pn) throws BellaRiaException {
		write(BTreeSpec.OFF_PREVPAGE, ByteTool.intToBytes(pn.getPageNumber()));
	}

	public void setNextPage(PageNumber pn) throws BellaRiaException {
		write(BTreeSpec.OFF_NEXTPAGE, ByteTool.intToBytes(pn.getPageNumber()));
	}

	public void setUpperBound(short upperBound) throws BellaRiaException {
		write(BTreeSpec.OFF_UPPERBOUND, ByteTool.shortToBytes(upperBound));
	}

	/**
	 * Puts a slot for a new node of size bytes at index i and the node below the upper bound, as
	 * the redo of BTreeInsertNodeLogRecord does. A null content leaves the node area to the caller.
	 *
	 * @return the offset of the new node
	 */
	short insertSlot(int i, int size, byte[] content, boolean leaf) throws BellaRiaException {
		short lb = lowerBound;
		short ub = upperBound;
		short nodeOff = (short) (ub - size);
		int head = BTreeSpec.PAGE_HEADER_SIZE + 2 * i;
		byte[] moved = ByteTool.copyByteArray(page, head, lb - head);
		if (needLog) {
			boolean btree = this instanceof BTreePage;
			(leaf ? new BTreeInsertLeafNodeLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, lb, ub, (short) (lb + 2), nodeOff,
					(short) head, nodeOff, moved, content, btree, (short) size, getType())
					: new BTreeInsertNodeLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, lb, ub, (short) (lb + 2), nodeOff,
					(short) head, nodeOff, moved, content, btree, (short) size, getType())).log();
		}
		ByteTool.shortToBytes(page, BTreeSpec.OFF_LOWERBOUND, (short) (lb + 2));
		ByteTool.shortToBytes(page, BTreeSpec.OFF_UPPERBOUND, nodeOff);
		ByteTool.shortToBytes(page, head, nodeOff);
		System.arraycopy(moved, 0, page, head + 2, moved.length);
		if (content != null) {
			System.arraycopy(content, 0, page, nodeOff, content.length);
		}
		readHeader();
		return nodeOff;
	}

	/**
	 * Drops slot i and sets the upper bound; the slot pointing at movedFrom now points at movedTo.
	 * Bounds and slots are logged as one replacement.
	 */
	void removeSlot(int i, short newUpperBound, int movedFrom, int movedTo) throws BellaRiaException {
		byte[] b = ByteTool.copyByteArray(page, BTreeSpec.OFF_LOWERBOUND, lowerBound - BTreeSpec.OFF_LOWERBOUND);
		int head = 4 + 2 * i;
		System.arraycopy(b, head + 2, b, head, b.length - head - 2);
		ByteTool.shortToBytes(b, 0, (short) (lowerBound - 2));
		ByteTool.shortToBytes(b, 2, newUpperBound);
		for (int k = 4; k < b.length - 2; k += 2) {
			if (ByteTool.bytesToShort(b, k, btreeSpec.isMsbFirst()) == movedFrom) {
				ByteTool.shortToBytes(b, k, (short) movedTo);
			}
		}
		write(BTreeSpec.OFF_LOWERBOUND, b);
	}

	/**
	 * Gives the overflow pages of a chain starting at page first back to the free list.
	 */
	void freeChain(int first) throws BellaRiaException {
		PageNumber pn = new PageNumber(first);
		while (pn.getPageNumber() > 0) {
			DataPage p = new DataPage(getTreeId(), pn, btreeSpec, buffer);
			if (needLog) {
				new BTreeFreeOverflowPageLogRecord(getTreeId(), p.pageNumber.getPageNumber(), txnId,
						ByteTool.copyByteArray(p.page, 0, BTreeSpec.PAGE_HEADER_SIZE),
						ByteTool.copyByteArray(p.page, p.upperBound, BTreeSpec.PAGE_SIZE - p.upperBound), getType()).log();
			}
			// the free list takes over the pin
			buffer.addToFreeList(getTreeId(), p.pageNumber, needLog ? Integer.valueOf(txnId) : null);
			pn = p.nextPage;
		}
	}

	/**
	 * Logs and frees this page. With withData the record keeps what the page still holds, so that
	 * an undo gives it back whole; without, another record's undo restores its contents (a merge).
	 */
	void free(boolean withData) throws BellaRiaException {
		if (needLog && !withData) {
			new BTreeFreePageLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, getInt(BTreeSpec.OFF_FLAGS),
					prevPage.getPageNumber(), nextPage.getPageNumber(), page[BTreeSpec.OFF_KEYTYPE], 0, getType()).log();
		} else if (needLog) {
			new BTreeFreePageWithDataLogRecord(getTreeId(), pageNumber.getPageNumber(), txnId, getInt(BTreeSpec.OFF_FLAGS),
					prevPage.getPageNumber(), nextPage.getPageNumber(), page[BTreeSpec.OFF_KEYTYPE], 0,
					ByteTool.copyByteArray(page, 0, lowerBound),
					ByteTool.copyByteArray(page, upperBound, BTreeSpec.PAGE_SIZE - upperBound), getType()).log();
		}
		addToFreeList();
	}

	/**
	 * Gives this page back to the free list; the free list takes a pin of its own, so the page is
	 * still released as usual.
	 */
	void addToFreeList() throws BellaRiaException {
		buffer.getPage(getTreeId(), pageNumber);
		buffer.addToFreeList(getTreeId(), pageNumber, needLog ? Integer.valueOf(txnId) : null);
	}
}
