package org.bellaria.db.log.logrecord;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.log.Lsn;

/**
 * <code>BTreeReplLogRecord</code> denotes a page modification including
 * shorter/longer replace and in-place replace with/without previous/suffix the
 * same in 2 different versions.
 */

public class BTreeReplLogRecord extends BTreeLogRecord {

	/** ************** data member ************* */

	/** offset for the log record */
	private short offset;

	/** original data */
	private byte[] originalData;

	/** prefix of the same data expected */
	private short prefix;

	/** suffix of the same data expected */
	private short suffix;

	/** the data to be replaced */
	private byte[] replaceData;

	/** indicate whether the data has been packed */
	private boolean packed;

	/** size of the OFFSET field */
	private static final int OFFSET_SIZE = 2;

	/** size of the DATALENGTH field */
	private static final int DATALENGTH_SIZE = 2;

	/** size of a PREFIX/SUFFIX field */
	private static final int FIXNUMBER_SIZE = 2;

	/** ************** constructors ************************ */

	/**
	 * Constructor. Build an empty replacement log record.
	 */
	public BTreeReplLogRecord() {
		// Empty record meant to be filled by read().
		super.setType(LOG_BTREE_REPLACE);
	}

	/**
	 * Constructor.
	 * 
	 * @param treeId
	 *            id of this tree
	 * @param pageNum
	 *            page number of the record
	 * @param txnId
	 *            transaction ID of the page
	 * @param offset
	 *            offset of of the record
	 * @param originalData
	 *            data before replacement
	 * @param replaceData
	 *            data replaced
	 * @param btreeType
	 *            btree type (WT_BTREE/ST_BTREE)
	 */
	public BTreeReplLogRecord(int treeId, int pageNum, int txnId, int offset, byte[] originalData, byte[] replaceData,
			short btreeType) {
		super(treeId, pageNum, txnId, btreeType);
		// Stored as a short, so offsets above 32767 wrap.
		this.offset = (short) offset;
		this.originalData = originalData;
		this.replaceData = replaceData;

		// A new record holds full data; prefix and suffix are 0 until packData runs.
		this.packed = false;

		super.setType(LOG_BTREE_REPLACE);
	}

	/**
	 * Gets the offset of the record.
	 * 
	 * @return the offset of the replacement
	 */
	public short getOffset() {
		return offset;
	}

	/**
	 * Gets the size of the original data.
	 * 
	 * @return size of the original data
	 */
	public short getOriginalSize() {
		return (short) originalData.length;
	}

	/**
	 * Gets the original data of the replacement.
	 * 
	 * @return original data
	 */
	public byte[] getOriginalData() {
		return ByteTool.copyByteArray(originalData, 0, originalData.length);
	}

	/**
	 * Gets the size of the replaced data.
	 * 
	 * @return size of the replaced data
	 */
	public short getReplaceSize() {
		// Once packed, this is the length of the changed middle part only.
		return (short) replaceData.length;
	}

	/**
	 * Gets the replaced data of the replacement.
	 * 
	 * @return replaced data
	 */
	public byte[] getReplaceData() {
		return ByteTool.copyByteArray(replaceData, 0, replaceData.length);
	}

	/**
	 * Gets the prefix of the original and the replaced data of the replacement.
	 * 
	 * @return prefix length expected
	 */
	public short getPrefix() {
		return prefix;
	}

	/**
	 * Gets the suffix of the original and the replaced data of the replacment.
	 * 
	 * @return suffix length expected
	 */
	public short getSuffix() {
		return suffix;
	}

	/**
	 * Gets whether the data will be/has been packed before logging
	 * 
	 * @return <code>true</code> if the data has been packed
	 */
	public boolean isPacked() {
		return packed;
	}

	@Override
	public Lsn log() throws BellaRiaException {
		// Pack first, so the written record stores only the changed part of the replacement.
		this.packData();
		return super.log();
	}

	/**
	 * Pack the originalData and replaceData by finding their equivalent
	 * prefix/suffix.
	 */
	private void packData() {
		// A second pass would strip prefix and suffix again from data that is already packed.
		if (packed) {
			return;
		}
		int originalSize = originalData.length;
		int replaceSize = replaceData.length;

		// find maximum same prefix
		int len = (originalSize > replaceSize) ? replaceSize : originalData.length;
		prefix = 0;
		while (prefix < len) {
			if (replaceData[prefix] != originalData[prefix]) {
				break;
			}
			prefix++;
		}

		// find maximum same suffix
		suffix = 0;
		// Suffix is bounded by what the prefix leaves of the shorter array, so prefix and suffix
		// never overlap.
		while (suffix < (len - prefix)) {
			if (replaceData[replaceSize - 1 - suffix] != originalData[originalSize - 1 - suffix]) {
				break;
			}
			suffix++;
		}

		// pack data (keep only the modification part)
		replaceSize = replaceSize - prefix - suffix;
		replaceData = ByteTool.subByteArray(replaceData, prefix, replaceSize);

		packed = true;
	}

	/**
	 * Unpack the replaceData by restoring its prefix/suffix from the
	 * originalData.
	 */
	protected void unpackData() {
		if (!packed) {
			return;
		}
		int originalSize = originalData.length;

		// Rebuild as original prefix + packed middle + original suffix; for the example above, AB
		// + Q + Z = ABQZ.
		if (prefix > 0) {
			byte[] bytes = new byte[prefix];
			System.arraycopy(originalData, 0, bytes, 0, prefix);
			replaceData = ByteTool.append(bytes, replaceData);
		}
		if (suffix > 0) {
			byte[] bytes = new byte[suffix];
			System.arraycopy(originalData, originalSize - suffix, bytes, 0, suffix);
			replaceData = ByteTool.append(replaceData, bytes);
		}

		packed = false;
	}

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
		int pointer = start + super.getRecordLength();
		// Field order must match toBytes: offset, prefix, suffix, original length and bytes, then
		// replacement length and bytes.
		offset = ByteTool.bytesToShort(bytes, pointer, msbFirst);
		pointer += OFFSET_SIZE;
		prefix = ByteTool.bytesToShort(bytes, pointer, msbFirst);
		pointer += FIXNUMBER_SIZE;
		suffix = ByteTool.bytesToShort(bytes, pointer, msbFirst);
		pointer += FIXNUMBER_SIZE;

		short datalength = ByteTool.bytesToShort(bytes, pointer, msbFirst);
		pointer += DATALENGTH_SIZE;
		originalData = ByteTool.copyByteArray(bytes, pointer, datalength);

		pointer += datalength;
		datalength = ByteTool.bytesToShort(bytes, pointer, msbFirst);
		pointer += DATALENGTH_SIZE;
		replaceData = ByteTool.copyByteArray(bytes, pointer, datalength);

		// replaceData as read is taken to be packed; redo rebuilds it from originalData.
		this.packed = true;
		return true;
	}

	/**
	 * Redo, copy the replacement data into the page buffer.
	 * 
	 * @param page
	 *            fixed page in the buffer
	 * @return <code>true</code> when successfully redo
	 */
	protected boolean doRedo(byte[] page) throws BellaRiaException {
		// Unpack first: the packed middle alone belongs at offset + prefix, not at offset. After
		// this call the full data is kept, so a repeated redo does not unpack again.
		this.unpackData();
		System.arraycopy(replaceData, 0, page, offset, replaceData.length);
		return true;
	}

	/**
	 * Undo, copy back the original data.
	 * 
	 * @param page
	 *            fixed page in the buffer
	 * @return <code>true</code> when successfully undo
	 */
	protected boolean doUndo(byte[] page) throws BellaRiaException {
		// No unpacking is needed because originalData is never packed.
		System.arraycopy(originalData, 0, page, offset, originalData.length);
		return true;
	}

	/**
	 * Prints the log record.
	 */
	public void print() throws BellaRiaException {
		super.print();
		logger.debug("off: 0x" + Integer.toHexString(offset));
		logger.debug(" prefix:" + prefix);
		logger.debug(" suffix:" + suffix);
		logger.debug("original size: " + originalData.length);
		logger.debug("orginal data:" + ByteTool.toHexString(1, originalData, 0, originalData.length));
		logger.debug("replaced size: " + replaceData.length);
		logger.debug("replace data:" + ByteTool.toHexString(1, replaceData, 0, replaceData.length));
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

		ByteTool.shortToBytes(byteArray, step, offset);
		step += OFFSET_SIZE;

		ByteTool.shortToBytes(byteArray, step, prefix);
		step += FIXNUMBER_SIZE;

		ByteTool.shortToBytes(byteArray, step, suffix);
		step += FIXNUMBER_SIZE;

		// Each data block is preceded by its 2-byte length, which read uses to split them.
		short len = (short) originalData.length;
		ByteTool.shortToBytes(byteArray, step, len);
		step += DATALENGTH_SIZE;
		System.arraycopy(originalData, 0, byteArray, step, len);

		step += len;
		len = (short) replaceData.length;
		ByteTool.shortToBytes(byteArray, step, len);
		step += DATALENGTH_SIZE;
		System.arraycopy(replaceData, 0, byteArray, step, len);
	}

	/**
	 * Returns the length of this log record in bytes.
	 * 
	 * @return the length of this log record in bytes.
	 */
	public int getRecordLength() {
		// Uses the current replaceData length, which differs before and after packing, so it
		// matches toBytes only when the packing state is the same for both calls.
		return super.getRecordLength() + OFFSET_SIZE + FIXNUMBER_SIZE * 2 + DATALENGTH_SIZE * 2 + originalData.length
				+ replaceData.length;
	};

	/** ************* log ************ */

	/** log for this class */
	private static final Logger logger = Logger.getLogger(BTreeReplLogRecord.class);
}
