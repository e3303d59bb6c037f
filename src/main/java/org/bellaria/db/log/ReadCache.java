package org.bellaria.db.log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bellaria.db.exception.BellaRiaException;

/**
 * Class: ReadCache
 */

public class ReadCache {
  // hashmap<lsn, byte[]> caching the bytes of log records read from the log
  private HashMap l2dTable = new HashMap();

  // total byte size of the cached records
  private int size = 0;

  private LogFile logWr;
  /**
   * Passed unchanged to LogFile.read on every cache miss.
   */
  boolean direction;

  public ReadCache(LogFile logWr) {
    this.logWr = logWr;
  }

  public int size() {
    return size;
  }

  public boolean direction() {
    return direction;
  }
  
  public void setDirection(boolean direction) {
    this.direction = direction;
  }

  /**
   * @param lsn key value
   * @return bytes of the log record
   */
  public synchronized byte[] getBytes(Lsn lsn)
         throws BellaRiaException {
    return getBytes(lsn, null);
  }

  /**
   * @param lsn key value
   * @return Record  Log Record
   */
  public synchronized LogRecord get(Lsn lsn)
    throws BellaRiaException {

    return get(lsn, null);
  }

  /**
   * @param lsn key value
   * @return bytes of the log record
   */
  public synchronized byte[] getBytes(Lsn lsn, Lsn stopLsn)
         throws BellaRiaException {
    byte[] recA = null;

    recA = (byte[])l2dTable.get(lsn);
    if (recA != null)
      return recA;

    // not in the buffer
    HashMap lsnList = new HashMap();

    // A miss may load several records into lsnList at once. The return value is their total byte
    // size, and 0 means nothing was read.
    int newsize = logWr.read(lsn, stopLsn, lsnList, direction);

    if (newsize == 0)
      return null;

    // records read again leave the cache first, so their bytes are not counted twice
    for (Iterator nit = lsnList.keySet().iterator(); nit.hasNext();) {
      byte[] old = (byte[])l2dTable.remove(nit.next());
      if (old != null)
        size -= old.length;
    }

    // evict cached entries until the new records fit
    if ((size + newsize) > LogManagerImpl.LOG_READBUFFER_MAX_SIZE)
    {
      Iterator eit = l2dTable.entrySet().iterator();
      while (((size + newsize) > LogManagerImpl.LOG_READBUFFER_MAX_SIZE) &&
              eit.hasNext()) {
        Map.Entry e = (Map.Entry)eit.next();
        size -= ((byte[])e.getValue()).length;
        eit.remove();
      }
    }
    l2dTable.putAll(lsnList);
    size += newsize;

    // The requested lsn must be among the records just read; otherwise 120005 is thrown.
    recA = (byte[])lsnList.get(lsn);
    if (recA == null) {
      String details = "Lsn: " + lsn.getFileId () + ":" + lsn.getOffset()
                       + ".";
      throw new BellaRiaException(120005, details);
    }
    return recA;
  }

  /**
   * @param lsn key value
   * @return Record  Log Record
   */
  public synchronized LogRecord get(Lsn lsn, Lsn stopLsn)
    throws BellaRiaException {
    // Turns the null returned when nothing was read into error 120005.
    byte[] recA = getBytes(lsn, stopLsn);
    if (recA == null) {
      throw new BellaRiaException(120005, "Lsn=" + lsn);
    }

    return RecordFactory.createRecord(recA, 0);

  }

  public synchronized void clear(){
    l2dTable.clear();
    size = 0;
  }

  public String dump() {
    StringBuffer buf = new StringBuffer();

    buf.append("<ReadBuffer>");
    buf.append("<bufferTotalByteSize>" + size
               + "</bufferTotalByteSize>");
    buf.append("<l2dTableSize>" + l2dTable.size()
               + "</l2dTableSize>");

    buf.append("</ReadBuffer>");

    return buf.toString();
  }

}
