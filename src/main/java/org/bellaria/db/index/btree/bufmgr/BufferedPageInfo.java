package org.bellaria.db.index.btree.bufmgr;

/**
 * This class is used to store information about a buffered page.
 */

final class BufferedPageInfo {

	// buffer location for this page
	private int pageLocation;

	private int treeid;

	private PageNumber pageNumber;

	// dirty page flag
	private byte dirty;

	// count of times this buffer is accessed
	private int hitCount;

	// previous node in list
	private BufferedPageInfo prevNode;

	// next node in list
	private BufferedPageInfo nextNode;

	// count of fixes for this buffer
	private int fixed;

	/**
	 * Construct a buffer node object.
	 * 
	 * @param tid
	 *            - THe bindex id of the page containign the node.
	 * @param nLocation
	 *            - The page location in the bindex file.
	 * @param lPageno
	 *            - The page number which is stored in the buffer.
	 */

	BufferedPageInfo(int tid, int nLocation, PageNumber lPageno) {
		// The page number is copied, so later changes to the caller's object do not move this
		// entry.
		pageLocation = nLocation;
		pageNumber = new PageNumber(lPageno);
		reset(tid);
	}

	/**
	 * A new entry starts clean and unfixed with one hit, and its page number carries the given
	 * tree id.
	 */
	private void reset(int tid) {
		pageNumber.setTreeId(tid);
		dirty = 0;
		hitCount = 1;
		fixed = 0;
		treeid = tid;
	}

	void fix() {
		// A fixed count above zero marks the buffer as in use.
		fixed++;
	}

	void unFix() {
		// Unfixing at zero does nothing, so the count never drops below zero here.
		if (fixed > 0)
			fixed--;
	}

	void unFix(int times) {
		fixed = Math.max(0, fixed - times);
	}

	void resetFix() {
		this.fixed = 0;
	}

	boolean isFix() {
		return fixed > 0;
	}

	boolean isDirty() {
		return dirty > 0;
	}

	void dirty() {
		dirty = 1;
	}

	void clean() {
		dirty = 0;
	}

	/**
	 * Display the contents of the object as a string.
	 * 
	 */

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Buffered page: " + pageNumber.toHexString());
		sb.append("\npage location: " + pageLocation + " hit count: "
				+ hitCount);
		sb.append("\ndirty: " + isDirty() + " fixed: " + fixed);
		sb.append("\nprev page: "
				+ (prevNode == null ? "null" : prevNode.pageNumber
						.toHexString()) + " next page: "
				+ (nextNode == null ? "null" : nextNode.pageNumber
						.toHexString()));
		return sb.toString();
	}

	/**
	 * Comparator function based on a BufferedPageInfo object. Two objects are
	 * equal when they hold the same page number.
	 * 
	 * 
	 * @param data
	 *            - The object to compare.
	 * 
	 * @return true if the object holds the same page number, otherwise false.
	 */

	public boolean equals(Object data) {
		// Equality and the hash use only the page number, so DList finds an entry by page alone.
		if (data instanceof BufferedPageInfo) {
			return pageNumber.equals(((BufferedPageInfo) data).pageNumber);
		} else
			return false;
	}

	/**
	 * Get the hash code for this object. Uses the hash of the page number.
	 * 
	 * @return The hash value.
	 */

	public int hashCode() {
		return pageNumber.hashCode();
	}

	// getter
	//

	int getPageLocation() {
		return pageLocation;
	}

	PageNumber getPageNumber() {
		return pageNumber;
	}

	int getFixed() {
		return fixed;
	}

	int getHitCount() {
		return hitCount;
	}

	int incHitCount() {
		hitCount++;
		return hitCount;
	}
}
