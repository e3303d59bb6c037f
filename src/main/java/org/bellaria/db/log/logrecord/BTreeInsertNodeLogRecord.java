/*
 * Records the insertion of one node into a B-tree or data page so that recovery can replay or
 * reverse it. The constructor captures the old and new page bounds, the slot written at
 * headOffset, the slots shifted after it and the inserted bytes. For B-tree pages it compresses
 * the shifted offsets to one-byte slot indexes before serialization. toBytes, read and
 * getRecordLength share one field layout appended after the base record. doRedo and doUndo, called
 * from the base class's recover, patch a page buffer in place using the decoded fields.
 */
package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.index.btree.BTreeSpec;

public class BTreeInsertNodeLogRecord extends BTreeLogRecord {
	private static final Logger logger = Logger.getLogger(BTreeInsertNodeLogRecord.class);
	private short oldLowBound;
	private short oldUpBound;
	private short newLowBound;
	private short newUpBound;
	private short headOffset;// the offset in the move index array, not the
								// node content array
	private short nodeOffset;// the offset of the newly inserted node content

	/**
	 * Holds FLAG_BTREE or FLAG_DATA; it decides whether the move array is stored compressed, both
	 * when writing and when reading back.
	 */
	private byte btreePageFlag;
	private short headMoveIndexArrLen;
	private byte[] headMoveIndexArr;
	/**
	 * The compressed array is the on-disk form: half the length of the raw array for B-tree pages
	 * and identical to it for data pages. Its length, not headMoveIndexArrLen, is what toBytes and
	 * getRecordLength count.
	 */
	private short compressedHeadMoveIndexArrLen;
	private byte[] compressedHeadMoveIndexArr;
	private short nodeValueLen;
	/**
	 * Fixed node width used to divide or multiply when converting between page offsets and slot
	 * indexes.
	 */
	private short nodeSize;
	private byte[] nodeValue; // This is the newly inserted key/data.

	/**
	 * Widths in bytes of each fixed field in the serialized layout; toBytes, read and
	 * getRecordLength must advance by the same sizes in the same order.
	 */
	private static final int OLD_LOWBOUND_SIZE = 2;
	private static final int OLD_UPBOUND_SIZE = 2;
	private static final int NEW_LOWBOUND_SIZE = 2;
	private static final int NEW_UPBOUND_SIZE = 2;
	private static final int HEAD_OFFSET_SIZE = 2;
	private static final int NODE_OFFSET_SIZE = 2;
	private static final int HEAD_MOVE_INDEX_LENGTH_SIZE = 2;
	private static final int NODE_VALUE_LENGTH_SIZE = 2;
	private static final int BTREE_PAGE_FLAG_SIZE = 1;
	private static final int NODE_SIZE = 2;

	public BTreeInsertNodeLogRecord() {
		super.setType(LOG_BTREE_INSERT_NODE);
	}

	public BTreeInsertNodeLogRecord(int treeId, int newPageNum, int newTxnId,
			short oldLowBound, short oldUpBound, short newLowBound, short newUpBound, 
			short headOffset, short nodeOffset,	byte[] headMoveOffsetArr, 
			byte[] nodeValue, boolean isBTreePage, short nodeSize, short newBtreeType) {
		super(treeId, newPageNum, newTxnId, newBtreeType);
		super.setType(LOG_BTREE_INSERT_NODE);
		this.oldLowBound = oldLowBound;
		this.oldUpBound = oldUpBound;
		this.newLowBound = newLowBound;
		this.newUpBound = newUpBound;
		this.headOffset = headOffset;
		this.nodeOffset = nodeOffset;
		// nodeSize must be set before offset2Location runs below, since the compression divides by
		// it.
		this.nodeSize = nodeSize;

		if (isBTreePage) {
			this.btreePageFlag = FLAG_BTREE;
		} else {
			this.btreePageFlag = FLAG_DATA;
		}

		// A null or empty move array leaves both lengths at 0 and both arrays null, so nothing is
		// serialized for it and redo/undo skip the copy.
		if (headMoveOffsetArr == null || headMoveOffsetArr.length <= 0) {
			this.headMoveIndexArrLen = 0;
		} else {
			this.headMoveIndexArr = headMoveOffsetArr;
			this.headMoveIndexArrLen = (short) headMoveIndexArr.length;

			// On B-tree pages each 2-byte offset becomes one slot index, so a 6-byte array
			// compresses to 3 bytes.
			if (isBTreePage) {
				this.compressedHeadMoveIndexArr = offset2Location(headMoveIndexArr);
			} else {
				this.compressedHeadMoveIndexArr = headMoveIndexArr;
			}
			this.compressedHeadMoveIndexArrLen = (short) compressedHeadMoveIndexArr.length;
		}

		// A null value is recorded as length 0, so toBytes writes only its length field.
		if (nodeValue != null) {
			this.nodeValueLen = (short) nodeValue.length;
		} else {
			this.nodeValueLen = 0;
		}
		this.nodeValue = nodeValue;
	}

	public short getHeadMoveIndexArrLen() {
		return headMoveIndexArrLen;
	}

	public short getOldLowBound() {
		return oldLowBound;
	}

	public short getOldUpBound() {
		return oldUpBound;
	}

	public short getNewLowBound() {
		return newLowBound;
	}

	public short getNewUpBound() {
		return newUpBound;
	}

	public short getHeadOffset() {
		return headOffset;
	}

	public short getNodeOffset() {
		return nodeOffset;
	}

	public byte getBtreePageFlag() {
		return btreePageFlag;
	}

	public byte[] getHeadMoveIndexArr() {
		if (headMoveIndexArr != null) {
			return ByteTool.copyByteArray(headMoveIndexArr, 0, headMoveIndexArr.length);
		} else {
			return null;
		}
	}

	public short getNodeValueLen() {
		return nodeValueLen;
	}

	public short getNodeSize() {
		return nodeSize;
	}

	public byte[] getNodeValue() {
		if (nodeValue != null) {
			return ByteTool.copyByteArray(nodeValue, 0, nodeValue.length);
		} else {
			return null;
		}
	}

	// Compresses each 2-byte page offset into a 1-byte node slot index.
	private byte[] offset2Location(byte[] moveOffsetArr) {
		int len = moveOffsetArr.length;
		short pageSize = (short) BTreeSpec.PAGE_SIZE;
		// Expects an even-length input; each byte pair at i, i+1 yields slot i/2.
		byte[] moveLocArr = new byte[len/2];

		for (int i = 0; i < len;) {
			short offset = ByteTool.bytesToShort(moveOffsetArr, i, msbFirst);
			// The slot index counts nodeSize-wide nodes back from the page end: with a page size
			// of 4096 and nodeSize 16, offset 4064 gives (4096 - 4064) / 16 = 2. Only indexes up
			// to 255 survive the byte cast, and offsets off a node boundary are floored by the
			// division.
			byte location = (byte) ((pageSize - offset) / nodeSize);

			moveLocArr[i / 2] = location;
			i += 2;
		}

		return moveLocArr;
	}

	// Expands each 1-byte node slot index back into a 2-byte page offset.
	private byte[] location2Offset(byte[] moveLocArr) {
		int len = moveLocArr.length;
		short pageSize = (short) BTreeSpec.PAGE_SIZE;
		byte[] moveOffsetArr = new byte[0];

		for (int i = 0; i < len; i++) {
			// Reads the byte as unsigned 0..255 so indexes above 127 come back positive; index 2
			// with nodeSize 16 and page size 4096 returns 4096 - 2 * 16 = 4064.
			short location = ByteTool.unsignedByteToShort(moveLocArr[i]);
			short offset = (short) (pageSize - location * nodeSize);

			// Appending two bytes per index rebuilds an array twice the compressed length.
			moveOffsetArr = ByteTool.append(moveOffsetArr,
					ByteTool.shortToBytes(offset));
		}

		return moveOffsetArr;
	}

	/*
	 * Read in the log record, expand the move index array.
	 * 
	 * @see org.bellaria.db.log.LogRecord#read(byte[], int)
	 */
	public boolean read(byte[] buf, int start) throws BellaRiaException {
		super.read(buf, start);
		// Fields of this record start right after the base class's serialized part, the same
		// offset toBytes writes from.
		int step = start + super.getRecordLength();

		// read in old and new low/upper bound
		oldLowBound = ByteTool.bytesToShort(buf, step, msbFirst);
		step += OLD_LOWBOUND_SIZE;
		oldUpBound = ByteTool.bytesToShort(buf, step, msbFirst);
		step += OLD_UPBOUND_SIZE;

		newLowBound = ByteTool.bytesToShort(buf, step, msbFirst);
		step += NEW_LOWBOUND_SIZE;
		newUpBound = ByteTool.bytesToShort(buf, step, msbFirst);
		step += NEW_UPBOUND_SIZE;
		// read in head/node offset
		headOffset = ByteTool.bytesToShort(buf, step, msbFirst);
		step += HEAD_OFFSET_SIZE;
		
		nodeOffset = ByteTool.bytesToShort(buf, step, msbFirst);
		step += NODE_OFFSET_SIZE;
		// nodeSize is read before the move array because location2Offset needs it to expand B-tree
		// slot indexes.
		nodeSize = ByteTool.bytesToShort(buf, step, msbFirst);
		step += NODE_SIZE;
		btreePageFlag = buf[step];
		step += BTREE_PAGE_FLAG_SIZE;
		// readin move index array
		compressedHeadMoveIndexArrLen = ByteTool.bytesToShort(buf, step, msbFirst);
		step += HEAD_MOVE_INDEX_LENGTH_SIZE;
		// When the stored length is 0, the move arrays and headMoveIndexArrLen keep their previous
		// values, which are null and 0 on a freshly constructed record.
		if (compressedHeadMoveIndexArrLen > 0) {
			this.compressedHeadMoveIndexArr = ByteTool.copyByteArray(buf, step, compressedHeadMoveIndexArrLen);
			if (btreePageFlag == FLAG_BTREE) {
				this.headMoveIndexArr = location2Offset(compressedHeadMoveIndexArr);
			} else {
				this.headMoveIndexArr = compressedHeadMoveIndexArr;
			}
			// Derived from the expanded array, so for B-tree pages it is twice the stored
			// compressed length.
			this.headMoveIndexArrLen = (short) headMoveIndexArr.length;
			step += compressedHeadMoveIndexArrLen;
		}

		// readin newly inserted key
		nodeValueLen = ByteTool.bytesToShort(buf, step, msbFirst);
		step += NODE_VALUE_LENGTH_SIZE;
		// With a stored length of 0, nodeValue keeps its previous value.
		if (nodeValueLen > 0) {
			this.nodeValue = ByteTool.copyByteArray(buf, step, nodeValueLen);
		}

		return true;
	}

	/**
	 * @param page
	 *            the page for redo.
	 * @return Flag showing whether the page needs to be flushed to disk.
	 */
	protected boolean doRedo(byte[] page) throws BellaRiaException {
		try {
			// Page bytes 24..27 hold the low and upper bound; redo writes the post-insert values
			// there.
			System.arraycopy(ByteTool.shortToBytes(newLowBound), 0, page, 24,
					2);
			System.arraycopy(ByteTool.shortToBytes(newUpBound), 0, page, 26,
					2);
			// write new idx pos
			System.arraycopy(ByteTool.shortToBytes(nodeOffset), 0, page, //
					headOffset, 2);

			// move headmoveidxarr by 2.
			if (headMoveIndexArrLen > 0) {
				System.arraycopy(headMoveIndexArr, 0, page, //
						headOffset + 2, headMoveIndexArrLen);
			}

			// write new content
			if (nodeValueLen > 0) {
				// Content is written last at nodeOffset. Any copy that runs past the page throws,
				// and the exception is rethrown as BellaRiaException with code 120016.
				System.arraycopy(nodeValue, 0, page, nodeOffset,
						nodeValueLen);
			}
			// Always reports the page dirty, so recover releases it as dirty.
			return true;
		} catch (Exception e) {
			logger.debug(e);
			throw new BellaRiaException(120016,
					e.toString());
		}
	}

	/**
	 * <p>
	 * REMARK: execute in the reverse order of doRedo
	 * </p>
	 * 
	 * @param page
	 * @return Whether the page is dirty.
	 * @throws BellaRiaException
	 */
	protected boolean doUndo(byte[] page) throws BellaRiaException {
		try {
			// Restores the pre-insert bounds at the same page bytes redo overwrote.
			System.arraycopy(ByteTool.shortToBytes(oldLowBound), 0, page, 24,
					2);
			System.arraycopy(ByteTool.shortToBytes(oldUpBound), 0, page, 26,
					2);
			// undo head move index array
			if (headMoveIndexArrLen > 0) {
				// Writing the saved slots back at headOffset itself, rather than two bytes on,
				// shifts them one slot left over the inserted entry, reversing redo's shift.
				System.arraycopy(headMoveIndexArr, 0, page, //
						headOffset, headMoveIndexArrLen);
			}

			return true;
		} catch (Exception e) {
			logger.debug(e);
			throw new BellaRiaException(120015,
					e.toString());
		}
	}

	/*
	 * Print the log record.
	 * 
	 * @see org.bellaria.db.log.LogRecord#print()
	 */
	public void print() throws BellaRiaException {
		super.print();
		logger.debug("old LowBound UpBound: 0x" + Integer.toHexString(oldLowBound) + "_" + Integer.toHexString(oldUpBound));
		logger.debug("new LowBound UpBound: 0x" + Integer.toHexString(newLowBound) + "_" + Integer.toHexString(newUpBound));
		logger.debug("headOffset_nodeOffset: 0x" + Integer.toHexString(headOffset) + "_" + Integer.toHexString(nodeOffset));
		if (btreePageFlag == FLAG_BTREE) {
			logger.debug("BtreePageFlag:1 BTreePage");
		} else {
			logger.debug("BtreePageFlag:0 DataPage");
		}
		logger.debug("move len:" + headMoveIndexArrLen);
		if (headMoveIndexArrLen > 0) {
			logger.debug("move index array:" + ByteTool.toHexString(1, headMoveIndexArr, 0, headMoveIndexArr.length));
		}
		logger.debug("node len:" + nodeValueLen);
		if (nodeValueLen > 0) {
			logger.debug("node value :" + ByteTool.toHexString(1, nodeValue, 0, nodeValue.length));
		}
	}

	/* Put the log record into a byte */
	public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
		super.toBytes(byteArray, start);
		// The layout after the base part is: four bounds, headOffset, nodeOffset, nodeSize, the
		// flag byte, the compressed move length and bytes, then the value length and bytes. read
		// must parse fields in exactly this order.
		int step = start + super.getRecordLength();
		
		ByteTool.shortToBytes(byteArray, step, oldLowBound);
		step += OLD_LOWBOUND_SIZE;
		ByteTool.shortToBytes(byteArray, step, oldUpBound);
		step += OLD_UPBOUND_SIZE;
		ByteTool.shortToBytes(byteArray, step, newLowBound);
		step += NEW_LOWBOUND_SIZE;
		ByteTool.shortToBytes(byteArray, step, newUpBound);
		step += NEW_UPBOUND_SIZE;
		ByteTool.shortToBytes(byteArray, step, headOffset);
		step += HEAD_OFFSET_SIZE;
		ByteTool.shortToBytes(byteArray, step, nodeOffset);
		step += NODE_OFFSET_SIZE;
		ByteTool.shortToBytes(byteArray, step, nodeSize);
		step += NODE_SIZE;
		byteArray[step] = btreePageFlag;
		step += BTREE_PAGE_FLAG_SIZE;

		// The compressed array is what is written: data pages store raw 2-byte offsets and B-tree
		// pages store one byte per slot.
		ByteTool.shortToBytes(byteArray, step, compressedHeadMoveIndexArrLen);
		step += HEAD_MOVE_INDEX_LENGTH_SIZE;
		if (compressedHeadMoveIndexArrLen > 0) {
			System.arraycopy(compressedHeadMoveIndexArr, 0, byteArray, step,
					compressedHeadMoveIndexArrLen);
			step += compressedHeadMoveIndexArrLen;
		}

		ByteTool.shortToBytes(byteArray, step, nodeValueLen);
		step += NODE_VALUE_LENGTH_SIZE;
		if (nodeValueLen > 0) {
			System.arraycopy(nodeValue, 0, byteArray, step, nodeValueLen);
		}

	}

	/* Log record length occupied after put into the disk. */
	public int getRecordLength() {
		// The fixed fields total 19 bytes. For example, a B-tree insert with a 6-byte move array
		// (3 compressed) and a 10-byte value adds 19 + 3 + 10 = 32 bytes to the base length. The
		// buffer passed to toBytes must hold this many bytes from start.
		return super.getRecordLength() + OLD_LOWBOUND_SIZE + OLD_UPBOUND_SIZE + NEW_LOWBOUND_SIZE
				+ NEW_UPBOUND_SIZE + HEAD_OFFSET_SIZE + NODE_OFFSET_SIZE
				+ BTREE_PAGE_FLAG_SIZE + HEAD_MOVE_INDEX_LENGTH_SIZE
				+ compressedHeadMoveIndexArrLen + NODE_VALUE_LENGTH_SIZE
				+ NODE_SIZE + nodeValueLen;
	}

}
