package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;

/**
 * <code>BTreeMoveLogRecord</code> denotes a move record in btree page
 * data move.
 */

public class BTreeMoveLogRecord extends BTreeLogRecord {

	/** ****************** data members ********************** */

	/** offset of the source */
	private int srcOffset;

	/** offset of the destination */
	private int destOffset;

	/** size of data to be moved */
	private short dataSize;

	/** data to be moved */
	private byte[] data;

	/** size of source offset field */
	static final int SOURCE_OFFSET_SIZE = 4;

	/** size of destination offset field */
	static final int DESTINATION_OFFSET_SIZE = 4;

	/** size of data size field */
	static final int DATASIZE_SIZE = 2;

	/** ************** constructors ************************ */

	/**
	 * Constructor. Build an empty move log record.
	 */
	public BTreeMoveLogRecord() {
		// Empty record meant to be filled by read().
		super.setType(LOG_BTREE_MOVE);
	}

	/**
	 * Constructor.
	 * 
	 * @param treeId
	 *            index ID of the page
	 * @param newPageNum
	 *            page number of the record
	 * @param newTxnId
	 *            transaction ID of the page
	 * @param newSrcOffset
	 *            source offset of of the record
	 * @param newDestOffset
	 *            destination offset of of the record
	 * @param newDataSize
	 *            size of data to be moved
	 * @param newData
	 *            data to be moved
	 * @param btreeType
	 *            btree type (WT_BTREE/ST_BTREE)
	 */
	public BTreeMoveLogRecord(int treeId, int newPageNum, int newTxnId, int newSrcOffset, int newDestOffset,
			int newDataSize, byte[] newData, short btreeType) {
		super(treeId, newPageNum, newTxnId, btreeType);
		srcOffset = newSrcOffset;
		destOffset = newDestOffset;
		// Stored as a short, so sizes above 32767 wrap; the serialized field is two bytes.
		dataSize = (short) newDataSize;
		data = newData;
		super.setType(LOG_BTREE_MOVE);
	}

	/**
	 * Gets the source offset of the record.
	 * 
	 * @return the source offset of the record
	 */
	public int getSrcOffset() {
		return srcOffset;
	}

	/**
	 * Gets the destination offset of the record.
	 * 
	 * @return the destination offset of the record
	 */
	public int getDestOffset() {
		return destOffset;
	}

	/**
	 * Gets the size of data in the record.
	 * 
	 * @return the size of data in the record
	 */
	public short getDataSize() {
		return dataSize;
	}

	/**
	 * Gets the data in the record.
	 * 
	 * @return the data in the record
	 */
	public byte[] getData() {
		// A copy is returned so callers cannot change the logged bytes.
		return ByteTool.copyByteArray(data, 0, data.length);
	};

	// ****************************************************
	// * public serialization related methods *
	// ****************************************************

	/**
	 * Reads data for this log record from <code>bytes</code>, the data
	 * constructs this object.
	 * 
	 * @param bytes
	 *            byte array contains the byte info for this log record
	 * @param start
	 *            start position in the byte array
	 * @return <code>true</code>
	 */
	public boolean read(byte[] bytes, int start) throws BellaRiaException {
		super.read(bytes, start);

		// Field order must match toBytes: source offset, destination offset, data size, then
		// dataSize bytes of data.
		int step = start + super.getRecordLength();
		srcOffset = ByteTool.bytesToInt(bytes, step, msbFirst);
		step += SOURCE_OFFSET_SIZE;

		destOffset = ByteTool.bytesToInt(bytes, step, msbFirst);
		step += DESTINATION_OFFSET_SIZE;

		dataSize = ByteTool.bytesToShort(bytes, step, msbFirst);
		step += DATASIZE_SIZE;

		// After this, data.length equals dataSize.
		data = ByteTool.copyByteArray(bytes, step, dataSize);
		return true;
	}

	/**
	 * Redo, copy the data to the destination offset in the page buffer.
	 * 
	 * @param page
	 *            fixed page in the buffer
	 * @return <code>true</code> when successfully redo
	 */
	protected boolean doRedo(byte[] page) throws BellaRiaException {

		try {
			// data holds the moved bytes, so redo writes them at the destination and undo writes
			// them back at the source. An offset or size running past the page makes arraycopy
			// throw; that is rethrown as BellaRiaException.
			System.arraycopy(data, 0, page, destOffset, dataSize);
			return true;
		} catch (Exception e) {
			logger.debug(e);
			throw new BellaRiaException(120016, e.toString());
		}
	}

	/**
	 * Undo, copy the data back to the source offset in the page buffer.
	 * 
	 * @param page
	 *            fixed page in the buffer
	 * @return <code>true</code> when successfully undo
	 */
	protected boolean doUndo(byte[] page) throws BellaRiaException {
		try {
			// Undo rewrites only the source range; the destination range keeps the moved bytes.
			System.arraycopy(data, 0, page, srcOffset, dataSize);
			return true;
		} catch (Exception e) {
			logger.debug(e);
			throw new BellaRiaException(120015, e.toString());
		}
	}

	/**
	 * Prints the log record.
	 */
	public void print() throws BellaRiaException {
		super.print();
		logger.debug("offset: 0x" + Integer.toHexString(getSrcOffset()) + "==>");
		logger.debug("0x" + Integer.toHexString(getDestOffset()));
		logger.debug(" size:" + getDataSize());
		logger.debug("data:" + ByteTool.toHexString(1, data, 0, data.length));
	}

	/**
	 * Receives data that constructs this log record. The data is in byte array
	 * form and stored in <code>byteArray</code>.
	 * 
	 * @param byteArray
	 *            byte array contains the byte info for this log record
	 * @param start
	 *            start position in the byte array
	 */
	public void toBytes(byte[] byteArray, int start) throws BellaRiaException {
		super.toBytes(byteArray, start);

		int step = start + super.getRecordLength();
		ByteTool.intToBytes(byteArray, step, srcOffset, msbFirst);
		step += SOURCE_OFFSET_SIZE;

		ByteTool.intToBytes(byteArray, step, destOffset, msbFirst);
		step += DESTINATION_OFFSET_SIZE;

		ByteTool.shortToBytes(byteArray, step, dataSize);
		step += DATASIZE_SIZE;

		// Writes dataSize bytes, not data.length; getRecordLength counts the same amount.
		System.arraycopy(data, 0, byteArray, step, getDataSize());
	}

	/**
	 * Returns the length of this log record in bytes.
	 * 
	 * @return the length of this log record in bytes.
	 */
	public int getRecordLength() {
		// Example: moving 100 bytes gives the header length plus 4 + 4 + 2 + 100 = 110 bytes.
		return super.getRecordLength() + SOURCE_OFFSET_SIZE + DESTINATION_OFFSET_SIZE + DATASIZE_SIZE + getDataSize();
	};

	/** ************* log ************ */

	/** log for this class */
	private static final Logger logger = Logger.getLogger(BTreeMoveLogRecord.class);
}
