/*
 * Collects diagnostic data for the B+tree page layer: compile-time switches, per-page text
 * histories grouped by tree id, caller stack snippets, hex dumps of pages and performance
 * counters. write builds a timestamped entry with a caller trace from getCallerInfo and appends it
 * to that page's StringBuffer inside trees. Once the appended text reaches UPPER characters,
 * pageHistoryAll appends every history to its own file under tmpPageDir through pageHistory, and
 * the tables are then cleared. The static block creates that directory when the class loads,
 * before any file is written. Most methods synchronize on the class, because they share the
 * StringWriter/PrintWriter pair and the hashtables.
 */
package org.bellaria.db.index.btree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bellaria.db.DbEnvironment;
import org.bellaria.db.helper.ByteTool;
import org.bellaria.db.helper.Log;
import org.bellaria.db.index.btree.bufmgr.PageNumber;

public class Debug extends Log
{

    private static final Logger logger = Logger.getLogger(Debug.class);
    public static final boolean checkLock_DEBUG = false;
    public static final boolean getXMLNodeFailed = false;

    public static final boolean NULL_POINT_NO_STATIC = false;
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_XMLNODEFAILED = false;
    public static final boolean DEBUG_CHECKPAGENUMBER = false;
    public static final boolean DEBUG_TRAVERAL = false;
    public static final boolean DEBUG_BUFFER_SIZE = false;
    public static final boolean DEBUG_PAGEINFO_TRACE = false;
    public static final boolean DEBUG_BUFFEREDPAGEINFOS_REMOVE_TRACE = false;
    public static final boolean DEBUG_DIRTY_TRACE = false;
    public static final boolean DEBUG_DIRTY_LIST_TRACE = false;
    public static final boolean DEBUG_CLEAN_LIST_TRACE = false;
    public static final boolean DEBUG_CLEAN_LIST_HEADER = false;
    public static final boolean DEBUG_PAGEINFO_TRACE1 = false;
    public static final boolean DEBUG_ID2ROOT = false;
    public static final boolean DEBUG_SHARE_MEMORY = false;
    public static final boolean DEBUG_DUMP_MEMORY = false;
    public static final boolean DEBUG_RESOURCE_CONTROL_BLOCK = false;
    public static final boolean DEBUG_OVERFLOW_PAGE = false;
    public static final boolean DEBUG_THREAD = false;
    public static final boolean DEBUG_ORDER = false;
    public static final boolean DEBUG_PAGE_SIZE = false;
    public static final boolean DEBUG_STORAGE_FILE_SIZE = false;
    public static final boolean DEBUG_PERFORMANCE = false;

    // Depth of the caller stack to record
    public static final int _CALLER_LEVEL = 4;

    public static final boolean _DEBUG = false;

    /**
     * True when any of DEBUG, NULL_POINT_NO_STATIC or _DEBUG is set; with all three false it is a
     * false constant.
     */
    public static final boolean Debug_Lock_error = DEBUG || NULL_POINT_NO_STATIC || _DEBUG;
    public final static String PAGE_DIR = "PAGE";
    /**
     * The path ends with a separator, so file names can be appended directly, as pageHistory,
     * dumpThread, flushThreads and pagesToFile do.
     */
    private static String tmpPageDir = DbEnvironment.DB_TEMP_PATH + File.separator + PAGE_DIR + File.separator;

    static
    {
        // Sets the inherited Log threshold to LOG_DEBUG as soon as the class is loaded.
        Log.setThreshold(LOG_DEBUG);

        File f = new File(tmpPageDir);
        // mkdirs also creates any missing parent directories; its boolean result is ignored.
        if (!f.exists() || f.isFile())
        {
            f.mkdirs();
        }
    }

    /**
     * Values are read as text: displayThreads casts them to String and counts those containing
     * "[A]" as waiting; keys serve as file names in dumpThread and flushThreads.
     */
    private static Hashtable threads = new Hashtable();

    /**
     * Scratch buffer for getCallerInfo, shared through pw, so callers must hold the class lock,
     * which both getCallerInfo overloads take.
     */
    private static StringWriter sw = new StringWriter();

    private static PrintWriter pw = new PrintWriter(sw);

    private static Vector vPages = new Vector();

    private static final int NUM_PG = 10000;

    // 60 MB of recorded page history before it is flushed and discarded
    private static final int UPPER = 62914560;

    /**
     * Characters appended by write since the last discard; compared against UPPER, which is 60 *
     * 1024 * 1024.
     */
    private static int totalLen = 0;

    private static Vector vp_content = new Vector();

    /**
     * Maps an Integer tree id to a Hashtable from PageNumber to the StringBuffer holding that
     * page's history.
     */
    private static Hashtable trees = new Hashtable();

    public final static byte DUMP_PAGEPOOL = 0x01;

    public final static byte DUMP_CLEANLIST = 0x02;

    public final static byte DUMP_DIRTYLIST = 0x04;

    public final static byte DUMP_FREESLOTS = 0x08;

    public final static byte DUMP_FREELIST = 0x10;

    /**
     * Bitwise OR of the five dump flags: 0x01 | 0x02 | 0x04 | 0x08 | 0x10 = 0x1f.
     */
    public final static byte DUMP_ALL = 0x1f;

    public static boolean DEBUG_DATAPAGE = false;

    public static boolean DEBUG_BTREEPAGE = false;

    /**
     * Prints a fresh Throwable's stack trace into sw and splits it on CR, LF and tab. Every token
     * advances i, but only tokens containing "(" are kept, cut from the last "." before "(". The
     * token at index level becomes the start, and later ones up to index level + num are appended.
     * With level 1 and num 1, token 0 is the "java.lang.Throwable" header and is skipped. Token 1
     * gives ".getCallerInfo(Debug.java:N)", the frame of this method itself, and token 2 is
     * appended. Returns null if no frame was kept.
     */
    public static synchronized String getCallerInfo(int level, int num)
    {
        Throwable t = new Throwable();
        t.printStackTrace(pw);
        String s = sw.toString();

        // Clears the shared buffer so the next call does not see this trace again.
        sw.getBuffer().setLength(0);

        // Look for the first occurrence before our caller
        int i, j;
        StringTokenizer tokens = new StringTokenizer(s, "\r\n\t");
        s = null;

        i = 0;

        while (tokens.hasMoreTokens() && i <= level + num)
        {
            String token = tokens.nextToken();

            if ((j = token.lastIndexOf("(")) == -1)
            {
                i++;
                continue;
            }

            // keep only the method name and source position
            token = token.substring(token.lastIndexOf(".", j));

            if (i++ <= level)
                s = token;
            else
                s += "\t\r\n" + token;
        }

        return s;
    }

    /**
     * Returns the frame at index level plus one following frame.
     */
    public static synchronized String getCallerInfo(int level)
    {
        return getCallerInfo(level, 1);
    }

    public static void recordThread(String mes)
    {
    }

    /**
     * Display the recorded threads
     * 
     * @return -
     *             display information
     */
    public synchronized static String displayThreads()
    {
        short run = 0;
        short wait = 0;
        // substring(7) drops the leading seven digits of the millisecond clock; for a 13-digit
        // value only the last six remain.
        StringBuffer res = new StringBuffer(Long.toString(System.currentTimeMillis()).substring(7) + " threads status:");
        Enumeration names = threads.elements();
        while (names.hasMoreElements())
        {
            String thd = (String) names.nextElement();

            // Entries marked "[A]" count as waiting, all others as running.
            if (thd.indexOf("[A]") > -1)
            {
                wait++;
            }
            else
            {
                run++;

            }
            res.append(thd);
        }
        res.append("\r\n Run=" + run + ", Wait=" + wait);
        return res.toString();
    }

    /**
     * The locals named pages in write and pageHistory shadow this field, so only pagesToFile reads
     * it.
     */
    private static Hashtable pages = new Hashtable();

    static boolean p_done = false;

    /**
     * Appends one history entry for pgno under its tree id, creating the tree table and the page
     * buffer on first use. When the accumulated length reaches UPPER, all histories are written to
     * files and discarded. Any exception is logged, and the entry is lost.
     */
    public synchronized static void write(PageNumber pgno, int level, String mes)
    {

        //record the history of the page
        String thread = Thread.currentThread().getName();

        // Drops the first six characters of longer names, so "Thread-12" becomes "12".
        if (thread.length() > 6)
            thread = thread.substring(6);

        // Each entry starts on a new line, then carries the short timestamp, the thread, the
        // message and the frames from getCallerInfo(1, 15), whose first frame is getCallerInfo's
        // own.
        String newMes = "\r\n" + "T=" + Long.toString(System.currentTimeMillis()).substring(7) + "  " + thread
                + ": " + mes + getCallerInfo(1, 15);

        try
        {

            Integer treeID = new Integer(pgno.getTreeId());

            //Get the pages for the tree
            Hashtable pages = (Hashtable) trees.get(treeID);

            if (pages == null)
            {
                pages = new Hashtable();
                trees.put(treeID, pages);
            }

            //Get the page line
            StringBuffer p_line = (StringBuffer) pages.get(pgno);
            if (p_line == null)
            {
                p_line = new StringBuffer();
                pages.put(pgno, p_line);
            }

            // Counts characters, not bytes, so the UPPER limit is measured in string length.
            totalLen += newMes.length();

            p_line.append(newMes);

            if (totalLen >= UPPER)
            {
                // Writing every history first keeps it from being lost by the clear below. The
                // logged size belongs to the current tree's table only.
                pageHistoryAll();
                //discard the page info
                trees.clear();
                totalLen = 0;
                logger.debug("discard " + pages.size());
            }

            return;
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    public synchronized static void dumpPage(PageNumber pn, byte[] page)
    {
    }

    /**
     * Logs the whole page at fatal level as hex, 16 bytes per line, after a fatal header line.
     */
    public synchronized static void dumpPageToLog(byte[] page)
    {
        logger.fatal("The corrupted page is ");
        StringBuffer sbuf = new StringBuffer(20000);
        sbuf.append("\r\n");
        int countInLine = 0;
        for (int i = 0; i < page.length; i++)
        {
            byte b = page[i];
            // Two hex digits and a space for each byte.
            sbuf.append(Integer.toHexString((b & 0xff) | 0x100).substring(1)).append(' ');
            countInLine++;
            if (countInLine == 0x10)
            {
                sbuf.append("\r\n");
                countInLine = 0;
            }
        }
        logger.fatal(sbuf.toString());
    }

    public synchronized static void dumpPageToFile(PageNumber pn)
    {
    }

    /**
     * pageHistory opens its files in append mode, so repeated flushes add to the same per-page
     * files.
     */
    public synchronized static void pageHistoryAll()
    {
        Collection colTrees = trees.values();
        Iterator iterTrees = colTrees.iterator();
        Hashtable hashTree = null;
        Enumeration enuTree = null;

        PageNumber history = null;
        while (iterTrees.hasNext())
        {
            hashTree = (Hashtable) iterTrees.next();
            enuTree = hashTree.keys();
            while (enuTree.hasMoreElements())
            {
                history = (PageNumber) enuTree.nextElement();
                pageHistory(history);
            }
        }
    }

    public synchronized static void pageHistory(PageNumber pgno)
    {
        if (pgno == null)
            return;

        PrintWriter out = null;

        try
        {
            Integer treeID = new Integer(pgno.getTreeId());

            //Get the pages for the tree
            Hashtable pages = (Hashtable) trees.get(treeID);

            // The tree is absent when nothing was recorded for it or when write cleared trees
            // after reaching UPPER.
            if (pages == null)
            {
                logger.error("Debug.pageHistory: The tree is purged");
                return;
            }

            //get the history of the page from the page table
            StringBuffer history = (StringBuffer) pages.get(pgno);

            // The file is named after the page's hex form with commas replaced by hyphens, and
            // FileWriter's true flag appends to it.
            String file = tmpPageDir + pgno.toHexString().replace(',', '-');
            out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            out.println(history.toString());
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    /**
     * Appends the text stored for thread key thd to a file of that name in tmpPageDir.
     */
    public synchronized static void dumpThread(String thd)
    {
        PrintWriter out = null;
        try
        {
            out = new PrintWriter(new BufferedWriter(new FileWriter(tmpPageDir + thd, true)));
            String line = threads.get(thd).toString();
            out.println(line);

            out.flush();
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    /**
     * Unlike write, this prefix uses the full millisecond time and the whole thread name.
     */
    public synchronized static String getDebugInfo()
    {
        return "[debug] " + "Time=" + System.currentTimeMillis() + "  " + Thread.currentThread().getName() + ": ";
    }

    /**
     * Logs the result of getCallerInfo(1) for a quick look at its output.
     */
    public synchronized static void main(String[] args)
    {
        String s = getCallerInfo(1);

        logger.debug("s is " + s + ".");
    }

    public synchronized static void logPage(String pg, int ref, String mes)
    {
    }

    /**
     * Writes each entry of pages as key, tab and value, followed by a blank line, appending to
     * tmpPageDir plus name. Keys are cast to String.
     */
    public synchronized static void pagesToFile(String name)
    {
        try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(tmpPageDir + name, true)));

            String line;
            Enumeration keys = pages.keys();
            while (keys.hasMoreElements())
            {
                line = (String) keys.nextElement();
                line += "\t" + pages.get(line).toString();
                out.println(line);
                out.println();
            }

            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            logger.error(e);

        }
    }

    public synchronized static void flushPages()
    {
    }

    /**
     * Page number 0 passes without a check. For any other page, the int decoded by ByteTool from
     * the first four bytes must equal the expected number; a mismatch logs both values and returns
     * false. Not synchronized.
     */
    public static boolean checkPageNumber(PageNumber pn, byte[] page)
    {
        if (pn.getPageNumber() == 0)
        {
            return true;
        }
        // compare the page number for the new page
        int i = ByteTool.bytesToInt(page, 0, true);
        if (pn.getPageNumber() != i)
        {
            logger.debug("The original page number is: " + pn.toHexString());
            logger.debug("The translated page number is: " + i);
        }
        return pn.getPageNumber() == i;
    }

    /**
     * Opens one appending writer per thread key and flushes it after writing that thread's text.
     */
    public synchronized static void flushThreads()
    {
        PrintWriter out = null;
        String key;
        try
        {
            logger.fatal("Flushing threads");

            Enumeration names = threads.keys();
            while (names.hasMoreElements())
            {
                key = (String) names.nextElement();
                String line = threads.get(key).toString();

                out = new PrintWriter(new BufferedWriter(new FileWriter(tmpPageDir + key,
                        true)));
                out.println(line);
                out.flush();

            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    /**
     * Public timing and blocking counters, updated directly by callers; the two hit counters below
     * are private and change only through the synchronized increment methods.
     */
    public static long flushTimes = 0;

    public static long flushTime = 0;

    public static long getPageTime = 0;

    public static long getTotalPageTime = 0;

    private static long hitCount = 0;

    private static long bufferHitCount = 0;

    public synchronized static void increaseHitCount()
    {
        hitCount++;
    }

    public synchronized static void increaseBufferHitCount()
    {
        bufferHitCount++;
    }
    public static long blockOnWrite = 0;
    public static long blockOnFlush = 0;
    public static long blockOnRealFlush = 0;

    /**
     * Logs every counter and then resets all nine to zero, so each report covers only the time
     * since the previous call.
     */
    public synchronized static void writePerformanceData()
    {
        logger.error("The flush times is " + flushTimes);
        logger.error("The flush time is " + flushTime);
        logger.error("The get page time is " + getPageTime);
        logger.error("The get total page time is " + getTotalPageTime);
        logger.error("The hit count is " + hitCount);
        logger.error("The buffer hit count is " + bufferHitCount);
        logger.error("The block on write count is " + blockOnWrite);
        logger.error("The block on flush count is " + blockOnFlush);
        logger.error("The block on real flush count is " + blockOnRealFlush);

        flushTimes = 0;
        flushTime = 0;
        getPageTime = 0;
        getTotalPageTime = 0;
        hitCount = 0;
        bufferHitCount = 0;
        blockOnWrite = 0;
        blockOnFlush = 0;
        blockOnRealFlush = 0;
    }
}
