package org.bellaria.db.index.btree;

import java.util.Arrays;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;
import org.bellaria.db.log.logrecord.BTreeLogRecord;
import org.bellaria.db.log.logrecord.BTreeSpecLogRecord;

/**
 * A data page (flag 0) or an overflow page (flag 4). A data page keeps the values of the leaf nodes
 * as DataNodes, allocated downward from the page end, with a slot for each in the slot array; new
 * values go to the tree's latest data page (doc id 0). An overflow page keeps one chunk of a long
 * key or value in [upperBound, page end); nextPage is the next chunk's page.
 * <p>
 * A HyperBTree key's values form a chain: each value is a DUP node followed right above it by a
 * link (DUP_NEXT, 8 bytes: offset, page) to the next value, the last link pointing to itself.
 */
public class DataPage extends AbstractPage {

	/** Size of a link node: header and two ints. */
	static final int LINK_SIZE = BTreeSpec.DATA_NODE_HEADER_SIZE + 8;

	/** The largest node kept inline, leaving room for a link and two slots. */
	static final int MAX_NODE = BTreeSpec.PAGE_SIZE - BTreeSpec.PAGE_HEADER_SIZE - LINK_SIZE - 4;

	public DataPage(int treeId, PageNumber pn, BTreeSpec spec, PageBufferManager buffer) throws BellaRiaException {
		super(treeId, pn, spec, buffer);
	}

	/**
	 * Allocates and logs a new data or overflow page; it is returned pinned.
	 */
	public static DataPage newPage(BTreeSpec spec, PageBufferManager buffer, boolean isOverflow, KernelContext kContext, int docId)
			throws BellaRiaException {
		int flag = isOverflow ? BTreeLogRecord.FLAG_OVERFLOW : BTreeLogRecord.FLAG_DATA;
		DataPage p = new DataPage(spec.btree.getBtreeId(), allocate(spec, buffer, kContext, flag, docId), spec, buffer);
		p.init(flag, kContext);
		return p;
	}

	public static boolean isNormalDataPage(byte pageFlag) {
		return pageFlag == BTreeLogRecord.FLAG_DATA;
	}

	public void setOverflow() throws BellaRiaException {
		write(BTreeSpec.OFF_FLAGS, ByteTool.intToBytes(BTreeLogRecord.FLAG_OVERFLOW));
	}

	/** A link node at off pointing to (nextOff, nextPage). */
	private byte[] link(int off, int nextOff, int nextPage) {
		DataNode l = new DataNode(this, off, new byte[8], BTreeSpec.DATA_NODE_DUP_NEXT);
		l.setNodeSpace((short) LINK_SIZE);
		return ByteTool.append(l.getHeader(), ByteTool.append(ByteTool.intToBytes(nextOff), ByteTool.intToBytes(nextPage)));
	}

	/**
	 * Stores a value as a new DataNode in the tree's latest data page, a new one when it is full;
	 * with chain, as a DUP node ending a chain of its own.
	 *
	 * @return the page number and the offset of the node
	 */
	static int[] storeValue(BTreeSpec spec, PageBufferManager buffer, byte[] value, boolean chain, KernelContext kc) throws BellaRiaException {
		int treeId = spec.btree.getBtreeId();
		boolean overflow = BTreeSpec.DATA_NODE_HEADER_SIZE + value.length > MAX_NODE;
		int size = BTreeSpec.DATA_NODE_HEADER_SIZE + (overflow ? 4 : value.length);
		if (chain && size < LINK_SIZE) {
			// a value may be turned into a link later
			size = LINK_SIZE;
		}
		PageNumber latest = buffer.getLatestDataPage(treeId, 0);
		DataPage p = latest == null ? null : new DataPage(treeId, latest, spec, buffer);
		if (p == null || p.page == null || p.upperBound - p.lowerBound < size + 2 + (chain ? LINK_SIZE + 2 : 0)) {
			if (p != null) {
				p.release(false);
			}
			p = newPage(spec, buffer, false, kc, 0);
			if (kc.getNeedLog()) {
				new BTreeSpecLogRecord(treeId, latest == null ? -1 : latest.getPageNumber(), p.pageNumber.getPageNumber(),
						BTreeSpecLogRecord.LATEST_DATA_PAGE_NUMBER_FLAG, kc.getLocker(), 0, spec.btree.getType()).log();
			}
			buffer.setLatestDataPage(treeId, 0, p.pageNumber);
		}
		p.setLogInfo(kc);
		if (chain) {
			int off = p.upperBound - LINK_SIZE;
			p.insertSlot(p.getCount(), LINK_SIZE, p.link(off, off, p.pageNumber.getPageNumber()), false);
		}
		DataNode node = new DataNode(p, p.upperBound - size, value,
				(byte) ((chain ? BTreeSpec.DATA_NODE_DUP : 0) | (overflow ? BTreeSpec.DATA_NODE_OVERFLOW_NODE : 0)));
		node.setNodeSpace((short) size);
		short off = p.insertSlot(p.getCount(), size, overflow ? null : Arrays.copyOf(ByteTool.append(node.getHeader(), value), size), false);
		if (overflow) {
			node.storeNode(value, null, kc);
		}
		p.release(true);
		return new int[] { p.pageNumber.getPageNumber(), off };
	}

	/**
	 * Adds a value at the end of a HyperBTree key's chain: the last link now points to it.
	 */
	static void appendValue(BTreeSpec spec, PageBufferManager buffer, BTreeNode node, byte[] value, KernelContext kc) throws BellaRiaException {
		int pg = node.getPageNumber().getPageNumber();
		int off = node.getDataNodeOffset();
		while (true) {
			DataPage p = new DataPage(spec.btree.getBtreeId(), new PageNumber(pg), spec, buffer);
			DataNode n = new DataNode(p, off);
			int nextOff = off + n.getNodeSpace();
			int nextPg = pg;
			if (n.isDupNext()) {
				nextOff = p.getInt(off + BTreeSpec.DATA_NODE_HEADER_SIZE);
				nextPg = p.getInt(off + BTreeSpec.DATA_NODE_HEADER_SIZE + 4);
				if (nextOff == off && nextPg == pg) {
					int[] v = storeValue(spec, buffer, value, true, kc);
					p.setLogInfo(kc);
					p.write(off + BTreeSpec.DATA_NODE_HEADER_SIZE, ByteTool.append(ByteTool.intToBytes(v[1]), ByteTool.intToBytes(v[0])));
					p.release(true);
					return;
				}
			} else if (!n.isDupData()) {
				p.release(false);
				throw new BellaRiaException(110015, "Not a chain of values at " + p.pageNumber.toHexString() + " offset " + off + ".");
			}
			p.release(false);
			pg = nextPg;
			off = nextOff;
		}
	}

	/**
	 * Removes the value at (pn, off), with its overflow pages; in a HyperBTree the whole chain
	 * that starts there. A data page left without values is freed unless it is the latest one.
	 */
	static void freeValue(BTreeSpec spec, PageBufferManager buffer, PageNumber pn, int off, KernelContext kc) throws BellaRiaException {
		int treeId = spec.btree.getBtreeId();
		boolean chain = spec.btree.getType() == 7;
		int pg = pn.getPageNumber();
		while (pg >= 0) {
			DataPage p = new DataPage(treeId, new PageNumber(pg), spec, buffer);
			p.setLogInfo(kc);
			DataNode n = new DataNode(p, off);
			int nextPg = -1;
			int nextOff = off + n.getNodeSpace();
			if (chain && n.isDupData()) {
				nextPg = pg;
			} else if (chain && n.isDupNext()) {
				int linkOff = p.getInt(off + BTreeSpec.DATA_NODE_HEADER_SIZE);
				int linkPg = p.getInt(off + BTreeSpec.DATA_NODE_HEADER_SIZE + 4);
				if (linkOff != off || linkPg != pg) {
					nextPg = linkPg;
					nextOff = linkOff;
				}
			}
			if (n.isOverflow()) {
				p.freeChain(p.getInt(off + BTreeSpec.DATA_NODE_HEADER_SIZE));
			}
			int i = 0;
			while (i < p.getCount() && p.getSlot(i) != off) {
				i++;
			}
			if (i < p.getCount()) {
				p.removeSlot(i, p.upperBound, -1, -1);
			}
			PageNumber latest = buffer.getLatestDataPage(treeId, 0);
			if (p.getCount() == 0 && (latest == null || latest.getPageNumber() != pg)) {
				p.free(true);
			}
			p.release(true);
			pg = nextPg;
			off = nextOff;
		}
	}
}
