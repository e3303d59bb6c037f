package org.bellaria.db.log.logrecord;

/**
 * Log record for inserting one node into a leaf page: the layout, redo and undo of
 * BTreeInsertNodeLogRecord under its own type, 16.
 */
public class BTreeInsertLeafNodeLogRecord extends BTreeInsertNodeLogRecord {

	public BTreeInsertLeafNodeLogRecord() {
		super.setType(LOG_BTREE_INSERT_LEAF_NODE);
	}

	public BTreeInsertLeafNodeLogRecord(int treeId, int newPageNum, int newTxnId,
			short oldLowBound, short oldUpBound, short newLowBound, short newUpBound,
			short headOffset, short nodeOffset, byte[] headMoveOffsetArr,
			byte[] nodeValue, boolean isBTreePage, short nodeSize, short newBtreeType) {
		super(treeId, newPageNum, newTxnId, oldLowBound, oldUpBound, newLowBound, newUpBound,
				headOffset, nodeOffset, headMoveOffsetArr, nodeValue, isBTreePage, nodeSize,
				newBtreeType);
		super.setType(LOG_BTREE_INSERT_LEAF_NODE);
	}
}
