package org.bellaria.db.index.btree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bellaria.db.KernelContext;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.Config;
import org.bellaria.db.index.btree.bufmgr.PageBufferManager;
import org.bellaria.db.index.btree.bufmgr.PageNumber;
import org.bellaria.db.log.logrecord.BTreeSpecLogRecord;

/**
 * Page layout
 * 
 * Page header
 * -------------------------------------------------------------- present page no (4)
 * -------------------------------------------------------------- prev page no (4)
 * -------------------------------------------------------------- next page no (4)
 * -------------------------------------------------------------- reserved 0,0,0 (3)
 * -------------------------------------------------------------- key type (1)
 * -------------------------------------------------------------- reserved 0,0,0,0(4) (DUP option in overflow page)
 * -------------------------------------------------------------- page flags (4)
 * -------------------------------------------------------------- lower bound (2)
 * -------------------------------------------------------------- upper bound (2)
 * --------------------------------------------------------------
 * 28 bytes  : Page header
 * InternalNode node header
 * -------------------------------------------------------------- size of key (4)
 * -------------------------------------------------------------- sub page no (4)
 * -------------------------------------------------------------- flags (1)
 * -------------------------------------------------------------- dataNode offset (2)
 * -------------------------------------------------------------- data (key)
 * -------------------------------------------------------------- (free space)
 * -------------------------------------------------------------- lower bound
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * -------------------------------------------------------------- upper bound
 * --------------------------------------------------------------
 * dataNode Node header
 * -------------------------------------------------------------- data size (4)
 * -------------------------------------------------------------- flags (1)
 * -------------------------------------------------------------- space (2)
 * -------------------------------------------------------------- data
 * 
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * --------------------------------------------------------------
 * 
 * 
 * File header:
 * ---------------------------------------------------------------Magic Value (MSB First) (4)
 * ---------------------------------------------------------------BTree id (4)
 * ---------------------------------------------------------------Page size (4)
 * ---------------------------------------------------------------Next available page number (4)
 * ---------------------------------------------------------------Layers (1)
 * ---------------------------------------------------------------Flags (1)
 * ---------------------------------------------------------------...
 * ---------------------------------------------------------------BTree type
 * ---------------------------------------------------------------Root page number
 * ---------------------------------------------------------------Node size
 * ---------------------------------------------------------------Latest data page list
 * ---------------------------------------------------------------Free page list
 * 
 */

/**
 * This class saves the specification and configuration information of a BTree
 */
public class BTreeSpec {

	public static final int INIT_FILESIZE_IN_PAGE = 16; // contain 16 pages

	public static final int INCREASE_FILESIZE_IN_PAGE = 16; // contain 16 pages

	/**
	 * Page size is 512 bytes times the configured multiplier, so the default of 8 gives 4096
	 * bytes.
	 */
	public static final int PAGE_SIZE =  512 * Config.getConfigAsInt("bellaria.db.pagesize", 8); // bytes

	/**
	 * Shared by every BTreeSpec: setNodeSize on any instance overwrites it.
	 */
	public static int NODE_SIZE = 20; // bytes

	private int pageSize = PAGE_SIZE;

	/**
	 * Indicates the type of this BTree
	 */
	public byte treeType;
	public static final byte NORMAL = 0;
	public static final byte SUPER_BTREE = 2;

	/**
	 * The order of BTree node. (m) means the capacity should be [m/2] < #childs <= m Read only
	 */
	private short internalOrder = (short) ((PAGE_SIZE - PAGE_HEADER_SIZE) / 22);

	/**
	 * The maximum of b+ tree node number. By default the value is 20 bytes It should provide namely read-only support after setting the value at the first time Read only
	 */
	private int internalNodeSize = 20;

	/**
	 * The layers of the BTree. By default, root node and leaf node. 0 root node 1 leaf nodes By default each b+ tree node contains up to 20 bytes. Read only (Can be changed => rebuild)
	 */
	private byte layers = 1;

	/**
	 * Constants for page header
	 */
	public static final int PAGENUMBER_BYTE_SIZE = 4;
	public static final int OFF_PAGENUMBER = 0;
	public static final int OFF_PREVPAGE = OFF_PAGENUMBER + 4;
	public static final int OFF_NEXTPAGE = OFF_PREVPAGE + 4;
	public static final int OFF_DOCID = OFF_NEXTPAGE + 4;
	public static final int OFF_KEYTYPE = OFF_DOCID + 3;
	public static final int OFF_RESERVED = OFF_KEYTYPE + 1;
	public static final int OFF_FLAGS = OFF_RESERVED + 4;
	public static final int OFF_LOWERBOUND = OFF_FLAGS + 4;
	public static final int OFF_UPPERBOUND = OFF_LOWERBOUND + 2;
	/**
	 * Header offsets run 0, 4, 8, 12, 15, 16, 20, 24 and 26, so the page header is 28 bytes.
	 * OFF_DOCID spans the 3 reserved bytes before the key type.
	 */
	public static final int PAGE_HEADER_SIZE = OFF_UPPERBOUND + 2;

	/**
	 * Constants for internal node header
	 */
	public static final int NODE_OFF_KEYSIZE = 0;
	public static final int NODE_OFF_PAGENUMBER = NODE_OFF_KEYSIZE + 4;
	public static final int NODE_OFF_FLAGS = NODE_OFF_PAGENUMBER + 4;
	public static final int NODE_OFF_DATANODEOFFSET = NODE_OFF_FLAGS + 1;
	/**
	 * The internal node header is 11 bytes: key size 4, page number 4, flags 1 and data node
	 * offset 2.
	 */
	public static final int NODE_HEADER_SIZE = NODE_OFF_DATANODEOFFSET + 2;

	/**
	 * Constants for data node header
	 */
	public static final int DATA_NODE_OFF_DATASIZE = 0;
	public static final int DATA_NODE_OFF_FLAGS = DATA_NODE_OFF_DATASIZE + 4;    // to save space for dup in overflow page
	public static final int DATA_NODE_OFF_ALLOCATED_SPACE = DATA_NODE_OFF_FLAGS + 1;
	/**
	 * The data node header is 7 bytes.
	 */
	public static final int DATA_NODE_HEADER_SIZE = DATA_NODE_OFF_ALLOCATED_SPACE + 2;

	// Data Node Flags definition
	public static final byte DATA_NODE_NORMAL = 0;
	public static final byte DATA_NODE_OVERFLOW_NODE = 1;
	public static final byte DATA_NODE_OVERFLOW_KEY = 1 << 1;
	public static final byte DATA_NODE_DUP = 1 << 2;
	/**
	 * Each flag is a distinct bit (1, 2, 4, 8), so flags can be combined and tested with a mask.
	 */
	public static final byte DATA_NODE_DUP_NEXT = 1 << 3;

	/**
	 * Indicates whether the bytes are expanded as most significant byte first
	 */
	private boolean msbFirst = true;

	public static final int INVALID_PAGENO = -1;

	/**
	 * This page number is to associate with the next available page
	 */
	private PageNumber pageNumber = new PageNumber(0, 0, 1);
	/**
	 * The root stays INVALID_PAGENO until setRootPageNumber is called.
	 */
	private PageNumber rootPageNumber = new PageNumber(INVALID_PAGENO);

	/**
	 * Buffer manager
	 */
	public PageBufferManager bufferManager = PageBufferManager.getInstance();

	private boolean modified;
	public IBTree btree;

	/**
	 * Constants for file header
	 */
	public static final int MAGIC_OFF = 0;
	public static final int BTREEID_OFF = 4;
	public static final int PAGE_SIZE_OFF = 8;
	public static final int NEXT_AVAILABLE_PAGE_OFF = 12;
	public static final int LAYER_OFF = 16;
	public static final int FLAG_OFF = 17;
	public static final int KEYTYPE_SPACE_RESERVED = 14;
	/**
	 * BTREE_TYPE_OFF equals FLAG_OFF plus KEYTYPE_SPACE_RESERVED (17 + 14 = 31).
	 */
	public static final int BTREE_TYPE_OFF = 31;
	public static final int ROOT_OFF = 33;
	public static final int NODE_SIZE_OFF = 37;
	public static final int LATEST_DATA_PAGE_LIST_OFF = 41;
	/**
	 * After the type at 31, each field takes 4 bytes: root at 33, node size at 37, latest data
	 * page list at 41, free page list at 45.
	 */
	public static final int FREE_PAGE_LIST_OFF = 45; // free page list

	public int getPageSize() {
		// Returns the static PAGE_SIZE. The pageSize field loaded by readObject is used only by
		// setNodeSize and writeObject.
		return PAGE_SIZE;
	}

	public boolean getMsbFirst() {
		return isMsbFirst();
	}

	public PageNumber getPageNumber() {
		// Returns the live object, which is also the lock in expandANewPage. Changing it moves the
		// next available page.
		return pageNumber;
	}

	public PageNumber getRootPageNumber() {
		// Returns a copy, so callers cannot change the stored root.
		return new PageNumber(rootPageNumber);
	}

	public void setRootPageNumber(PageNumber rootPageNumber) {
		// Updates the held object in place instead of replacing the reference.
		this.rootPageNumber.setPageNumber(rootPageNumber);
	}

	public void setRootPageNumber(int pn) {
		this.rootPageNumber.setPageNumber(pn);
	}

	public void setBtree(IBTree tree) {
		btree = tree;
		// tree must be non-null. Its id is pushed into both the next-page and the root page
		// numbers.
		setTreeId(btree.getBtreeId());
	}

	/**
	 * Get the name of the BTree.
	 * 
	 * @return Name of the BTree.
	 */
	public String getBtreeName() {
		return btree.getBTreeName();
	}

	/**
	 * Set the order of a BTree node, only work with invocated before it is dumped as file header
	 * 
	 * @param nodeOrder
	 *          The order of a BTree node
	 */
	public void setNodeOrder(short nodeOrder) {
		// Changes only the order; the node size and NODE_SIZE are left as they are.
		this.internalOrder = nodeOrder;
	}

	public void setNodeSize(int nodeSize) {
		// Clamps the size to [15, 200]: 10 becomes 15 and 500 becomes 200.
		internalNodeSize = (nodeSize < 15) ? 15 : nodeSize;// node size should be >= 15
		internalNodeSize = (nodeSize >= 200) ? 200 : internalNodeSize;// node size must be <= 200
		NODE_SIZE = internalNodeSize;
		// Order is (pageSize - 28) / (size + 2). With 4096-byte pages: size 20 gives 184, size 200
		// gives 20, size 15 gives 239.
		internalOrder = (short) ((pageSize - PAGE_HEADER_SIZE) / (internalNodeSize + 2));
	}

	/**
	 * Get the order of a BTree node, which is the default order or the order set before/by read from the file
	 * 
	 * @return The order of a BTree node
	 */
	public short getNodeOrder() {
		return internalOrder;
	}

	/**
	 * Get the node size of a BTree node, which is the default size or the node size set before/by read from the file
	 * 
	 * @return The node size of a BTree node
	 */
	public int getNodeSize() {
		return internalNodeSize;
	}

	/**
	 * Get the order of a leaf node, here, leaf nodes and internal nodes are in the same BTree, so in the same order
	 * 
	 * @return The order of a leaf node
	 */
	public short getLeafOrder() {
		return getNodeOrder();
	}

	/**
	 * Get the order of a internal node
	 * 
	 * @return The order of a internal node
	 */
	public short getInternalOrder() {
		return getNodeOrder();
	}

	/**
	 * Get the node size of a leaf node
	 * 
	 * @return The node size of a leaf node
	 */
	public int getLeafNodeSize() {
		return getNodeSize();
	}

	/**
	 * Get the node size of a internal node
	 * 
	 * @return The node size of a internal node
	 */
	public int getInternalNodeSize() {
		return getNodeSize();
	}

	/**
	 * Writes 10 bytes: int, int, short. readObject must read the same fields in the same order.
	 */
	public void writeObject(DataOutputStream s) throws IOException {
		s.writeInt(pageSize);
		s.writeInt(internalNodeSize);
		s.writeShort(internalOrder);
	}

	public void readObject(DataInputStream s) throws IOException {
		pageSize = s.readInt();
		internalNodeSize = s.readInt();
		internalOrder = s.readShort();
	}

	public void setTreeId(int id) {
		pageNumber.setTreeId(id);
		rootPageNumber.setTreeId(id);
	}

	public PageNumber expandANewPage(KernelContext kc) throws BellaRiaException {
		// Locks the same object that line 338 updates in place, so concurrent callers get distinct
		// pages. Replacing the pageNumber reference would break this lock.
		synchronized (pageNumber) {
			return _expandANewPage(kc);
		}
	}

	private PageNumber _expandANewPage(KernelContext kc) throws BellaRiaException {
		PageNumber p = null;
		PageNumber oldPageNumber = new PageNumber(pageNumber);
		// When the check fails, allocation moves to the next file number and registers that file
		// before a page is handed out.
		if (bufferManager.checkTreeExistinCurrentDir(btree.getBtreeId(), oldPageNumber.getFileNumber()) == false) {
			oldPageNumber.jumpToNextFile();
			bufferManager.addVirtualFile(btree.getBtreeId(), oldPageNumber.getFileNumber());
		}
		p = new PageNumber(oldPageNumber);
		p.add(1);
		
		// The record (code 1, old and new next-page numbers) is written before pageNumber changes.
		// A null kc means nothing is logged.
		if (kc != null && kc.getNeedLog()) {
			// log the change of the next available page number
			BTreeSpecLogRecord logRec = new BTreeSpecLogRecord(btree.getBtreeId(), pageNumber.getPageNumber(), p.getPageNumber(), BTreeSpecLogRecord.PAGE_NUMBER_FLAG, kc.getLocker(),
					btree.getType());
			logRec.log();
		}
		
		pageNumber.setPageNumber(p);
		// Returns the allocated page. pageNumber now points one page past it.
		return oldPageNumber;
	}

	/**
	 * Only writes a log record (code 5, old and new size). The stored node size is not changed
	 * here. Returns at once when no tree is attached.
	 */
	public void changeNodeSize(int nodeSize, KernelContext kc) throws BellaRiaException {
		if (btree == null) return;
		if (kc != null && kc.getNeedLog()) {
			// log the change of the node size
			BTreeSpecLogRecord logRec = new BTreeSpecLogRecord(btree.getBtreeId(), this.internalNodeSize, nodeSize, BTreeSpecLogRecord.NODE_SIZE_FLAG, kc.getLocker(), btree.getType());
			logRec.log();
		}
	}

	public void setLayer(byte layers, KernelContext kc) throws BellaRiaException {
		// Values of zero or less, and the current value, are ignored. Since byte is signed, values
		// above 127 are negative and also ignored.
		if (layers > 0 && layers != this.layers) {
			// Logs before assigning, so the record holds the old layer count. btree must be set
			// when logging is on.
			if (kc != null && kc.getNeedLog()) {
				// log the change of the layers
				BTreeSpecLogRecord logRec = new BTreeSpecLogRecord(btree.getBtreeId(), this.layers, layers, BTreeSpecLogRecord.LAYER_FLAG, kc.getLocker(), btree.getType());
				logRec.log();
			}
			this.layers = layers;
		}
	}

	public byte getLayers() {
		return layers;
	}

	public boolean isMsbFirst() {
		return msbFirst;
	}

	public void setMsbFirst(boolean msbFirst) {
		this.msbFirst = msbFirst;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

}
