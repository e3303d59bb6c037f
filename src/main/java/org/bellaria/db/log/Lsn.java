/*
 * Identifies a log record's position as a 16-bit file id and an int byte offset inside that file.
 * compare orders by file id first, then by offset, and equals matches on both parts. The binary
 * form is 6 bytes: 2 for the file id, then 4 for the offset, written by toBytes and parsed by
 * read. The text form "fileId:offset" from toString can be passed back to the String constructor.
 */
package org.bellaria.db.log;

import java.io.Serializable;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;

/**
 *
 * This class is response for creating and managing a Log Sequence
 * Number (LSN) for a particular log record.
 *
 */
public class Lsn implements Serializable {
    /**
     * The log file's id number
     *
     * @uml.property  name="fileId"
     */
    private short fileId;

    /**
     * The offset of the beginning of a log record within a log file
     *
     * @uml.property  name="offset"
     */
    private int offset;

    /**
     * Byte order given to ByteTool for the offset, and for the file id when reading.
     */
    private static boolean msbFirst = true;

    public static int LSN_FILEID_SIZE = 2;
    public static int LSN_OFFSET_SIZE = 4;

    /**
     * Constructs an empty log sequence number.
     *
     */
    public Lsn() {

    }

    public Lsn(int fileId, int offset) {
        // The cast keeps only the low 16 bits; for example, 70000 becomes 4464.
        this.fileId = (short) fileId;
        this.offset = offset;
    }

    public Lsn(Lsn lsn) {
        this.fileId = (short) lsn.getFileId();
        this.offset = lsn.getOffset();
    }

    /**
     * For "3:1024" the file id is 3 and the offset 1024. A string without a colon makes
     * substring(0, -1) throw StringIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    public Lsn(String sLsn) {
        int nPos = sLsn.indexOf(":");
        this.fileId = Short.parseShort(sLsn.substring(0, nPos));
        this.offset = Integer.parseInt(sLsn.substring(nPos + 1, sLsn.length()));
    }

    public void setFileId(int fileId) {
        this.fileId = (short) fileId;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getFileId() {
        return this.fileId;
    }

    public int getOffset() {
        return this.offset;
    }

    /**
     * Compares two LSNs
     *
     */
    public int compare(Lsn lsn0) {
        // The file id decides first, so (2, 500) compared with (3, 0) gives -1 whatever the
        // offsets are.
        if (this.fileId == lsn0.fileId) {
            if (this.offset < lsn0.offset) {
                return -1;
            } else if (this.offset == lsn0.offset) {
                return 0;
            } else {
                return 1;
            }
        } else if (this.fileId > lsn0.fileId) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Display the Lsn as "fileId:offset.
     *
     */
    public String toString() {
        return String.valueOf(fileId) + ":" + String.valueOf(offset);
    }

    /**
     * Same values as toString, joined with an underscore instead of a colon.
     */
    public String toStringName() {
      return String.valueOf(fileId) + "_" + String.valueOf(offset);
    }

    /**
     * Display the Lsn as "0xfileId:0xoffset.
     *
     */
    public String toHexString() {
        return "0x" + Integer.toHexString(fileId) + ":0x" + Integer.toHexString(offset);
    }

    /**
     * Writes 6 bytes starting at offset, so buf needs at least offset + 6 bytes.
     */
    public void toBytes(byte[] buf, int offset) {
        int currIdx = offset;
      ByteTool.shortToBytes(buf, currIdx, fileId);
        currIdx += LSN_FILEID_SIZE;
        ByteTool.intToBytes(buf, currIdx, this.offset, msbFirst);
    }

    public byte[] toBytes() {
      byte []buf = new byte[getLsnLength()];
      this.toBytes(buf, 0);
      return buf;
    }

    /**
     *
     * @return boolean
     */
    public boolean read(byte []buf, int offset) throws BellaRiaException {
      int currIdx = offset;
      if(buf == null)
        throw new BellaRiaException(120012);
      // Fields are read in the order toBytes writes them: 2 bytes of file id, then 4 of offset.
      this.fileId = ByteTool.bytesToShort(buf, currIdx, msbFirst);
        currIdx += LSN_FILEID_SIZE;
        this.offset = ByteTool.bytesToInt(buf, currIdx, msbFirst);

        return true;
    }

    public static int getLsnLength ()
    {
      return LSN_FILEID_SIZE + LSN_OFFSET_SIZE;
    }


    /**
     * Two Lsns are equal exactly when compare would return 0.
     */
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof Lsn)) return false;

        if (this.getFileId() == ((Lsn) other).getFileId() &&
            this.getOffset() == ((Lsn) other).getOffset()) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        long lfileid = this.fileId;
        // The long arithmetic turns the pair into one absolute position, file id times the maximum
        // file size plus the offset. The high and low 32 bits are then XORed into the hash.
        long absPos = (lfileid * LogManagerImpl.LOG_FILE_MAX_SIZE) + offset;
        return (int)(absPos ^ (absPos >>> 32));
    }

}
