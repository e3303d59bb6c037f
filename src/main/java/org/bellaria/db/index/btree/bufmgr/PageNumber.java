package org.bellaria.db.index.btree.bufmgr;

import org.bellaria.db.exception.BellaRiaException;

/**
 * The PageNumber holds information on a page number.
 * <br>
 * This class provides a storage class for the 32 bit page number.
 * </p>
 */

public class PageNumber {

	// storage for the page number
	//

	// the id for the btree
	private int treeid;

	// the file number in the tree
	private int fileNumber;

	// the page in the file
	private int pageinfile;

	/**
	 * The file number is 7 bits (0 to 127), and the packed page field is 24 bits.
	 */
	private static final int MAX_FILE_NUMBER = 127;
	private static final int MAX_FILESIZE_IN_PAGE = 524287;

	private static PageBufferManager bpm = PageBufferManager.getInstance();

	/**
	 * Construct a new PageNumber object.
	 */

	public PageNumber() {
	}

	/**
	 * Construct a PageNumber object initailising the fields to the specified
	 * values.
	 * 
	 * @param tid
	 *            - The bindex id.
	 * @param fno
	 *            - The file number to hold for the page.
	 * @param pno
	 *            - The page number in the file
	 * 
	 */

	public PageNumber(int tid, int fno, int pno) {

		if (fno >= 0) {
			// Only the low 7 bits are kept, so file 130 becomes 2. A negative file number leaves
			// the field at its default of 0.
			fileNumber = (fno & MAX_FILE_NUMBER);
		}

		// A negative page or tree id is stored as -1.
		pageinfile = (pno >= 0) ? (pno & 0xffffff) : -1;
		treeid = (tid >= 0) ? tid : -1;
	}

	/**
	 * Construct a page number objet initialising the page number to the
	 * specified value.
	 * 
	 * @param pagenumber
	 *            - The page number.
	 */

	public PageNumber(int pagenumber) {
		setPageNumber(pagenumber);
	}

	/**
	 * Construct a PageNumber object with others
	 * 
	 * @param p
	 */
	public PageNumber(PageNumber p) {
		this.treeid = p.getTreeId();
		this.fileNumber = p.getFileNumber();
		this.pageinfile = p.getPageInFile();
	}

	/**
	 * Set the page number for this page.
	 * 
	 * @param pagenumber
	 *            - The page number to set.
	 */

	public void setPageNumber(int pagenumber) {

		// Unpacks the int: file in bits 24 to 30 and page in bits 0 to 23. For example, 0x02000005
		// gives file 2, page 5. A negative value sets only the page to -1.
		if (pagenumber >= 0) {
			fileNumber = (pagenumber >> 24) & 0x7F;
			pageinfile = (pagenumber & 0Xffffff);
		} else {
			pageinfile = -1;
		}
	}

	/**
	 * Set the page number for this page.
	 * 
	 * @param pn
	 *            - The page number to set.
	 */
	public void setPageNumber(PageNumber pn) {
		this.treeid = pn.getTreeId();
		this.fileNumber = pn.getFileNumber();
		this.pageinfile = pn.getPageInFile();
	}

	/**
	 * Get the page number from this page in file and fileNumber.
	 * 
	 * @return The page number.
	 */

	public int getPageNumber() {

		// This is the inverse of setPageNumber(int): file 2, page 5 gives 0x02000005. It returns
		// -1 when either part is negative.
		if (fileNumber >= 0 && pageinfile >= 0) {
			return (fileNumber << 24) & 0xFF000000 | pageinfile & 0xffffff;
		}
		return -1;
	}

	/**
	 * Get only the file number from the page number.
	 * 
	 * @return The file number.
	 */

	public int getFileNumber() {
		return fileNumber;
	}

	/**
	 * Get the page number within the file
	 * 
	 * @return The page number in file.
	 */

	public int getPageInFile() {
		return pageinfile;
	}

	/**
	 * Increases page number
	 * 
	 * @param inc page increment.
	 */
	public void add(int inc) throws BellaRiaException {
		// When a file fills, the page moves into the next file, counting from 1. For example,
		// 524280 + 10 = 524290 gives file + 1 and page 524290 % 524287 + 1 = 4.
		pageinfile += inc;
		if (pageinfile >= MAX_FILESIZE_IN_PAGE) {
			fileNumber += pageinfile / MAX_FILESIZE_IN_PAGE;
			pageinfile = (pageinfile % MAX_FILESIZE_IN_PAGE) + 1;
			// The fields are already advanced when this throws.
			if (fileNumber >= MAX_FILE_NUMBER + 1) {
				String details = "Reached the file number limit of " + MAX_FILE_NUMBER + ".";
				throw new BellaRiaException(110012, details);
			}
		}
	}

	public void jumpToNextFile() throws BellaRiaException {
		// Pages 0 and 1 stay in the current file. Only the limit check applies to them.
		if (pageinfile > 1) {
			pageinfile = 1;
			fileNumber++;
		}

		if (fileNumber >= MAX_FILE_NUMBER + 1) {
			String details = "Reached the file number limit of " + MAX_FILE_NUMBER + ".";
			throw new BellaRiaException(110012, details);
		}
	}

	/**
	 * Get the bindex id.
	 * 
	 * @return The bindex id.
	 */

	public int getTreeId() {
		return treeid;
	}

	/**
	 * Set the bindex id.
	 * 
	 * @param iBTreeId
	 *            - The bindex id.
	 */

	public void setTreeId(int iBTreeId) {
		treeid = iBTreeId;
	}

	/**
	 * Check whether two PageNumber objects are equivalent.
	 * 
	 * @param data
	 *            - The data item to compare.
	 * 
	 * @return Whether or not these are equivalent objects.
	 */

	public boolean equ(PageNumber data) {

		return treeid == data.treeid && fileNumber == data.fileNumber && pageinfile == data.pageinfile;
	}

	/**
	 * Get the hash value for this object.
	 * 
	 * @return The hash value.
	 */

	public int hashCode() {
		// A page of -1 makes the OR equal -1, so the hash becomes ~treeid.
		return (fileNumber << 24 | pageinfile) ^ treeid;
	}

	/**
	 * Display the contents of the object.
	 * 
	 * @return The conetents of the object in a string
	 */

	public String toString() {
		return (treeid + "-" + fileNumber + "-" + pageinfile);
	}

	/**
	 * get an unique ID for every PageNumber object in the runtime system.
	 * 
	 * @return the ID for this object
	 */
	public long uniqueID() throws BellaRiaException {
		String btree = bpm.getBTreeName(treeid);
		// The high 32 bits come from the tree name's hash. Below them are the 7-bit file and the
		// 24-bit page, so bit 31 is always 0.
		return ((btree.hashCode() & 0xFFFFFFFFL) << 32) & 0xFFFFFFFF00000000L | ((fileNumber & 0x7FL) << 24)
				& 0x000000007F000000L | pageinfile & 0x0000000000FFFFFFL;
	}

	/**
	 * Check whether an object is equivalent or not.
	 * 
	 * @param o
	 *            - The object to compare to this one.
	 * 
	 * @return Whether or not this is an equivalent object.
	 */

	public boolean equals(Object o) {
		if (o instanceof PageNumber) {
			return equ((PageNumber)o);
		}
		return false;
	}

	public String toHexString() {
		return "0x" + Integer.toHexString(treeid) + "-" + Integer.toHexString(fileNumber) + "-"
				+ Integer.toHexString(pageinfile);
	}
}
