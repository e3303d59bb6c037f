/*
 * Tests a group of helpers. These are Util's timestamps, splitting, numeric checks, entity
 * escaping, URL checks and date conversion, and ByteTool's byte encoding, signed comparison,
 * searching and substring windows. It also covers the first-in-first-out Queue, Log's threshold
 * filter across a reopen of the same file, and XmlUtils copying an element into another document
 * with its namespace and attributes.
 */
package org.bellaria.db.helper;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Util, ByteTool, Queue, Log and XmlUtils. */
public class UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void utilParsesSplitsAndStamps() throws Exception {
		// in a zone where it is now 18:xx, a 12-hour clock would stamp 06
		TimeZone zone = TimeZone.getDefault();
		int h = new GregorianCalendar(TimeZone.getTimeZone("UTC")).get(GregorianCalendar.HOUR_OF_DAY);
		// The offset (53 - h) % 24 - 11 lies in -11..+12 and always makes the local hour 18. For
		// example, at 10 UTC it gives 19 - 11 = +8, and 10 + 8 = 18.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (53 - h) % 24 - 11)));
		try {
			SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH");
			// The stamp is taken between two hour readings, so an hour rolling over during the
			// calls still matches one of them.
			String before = hour.format(new Date()), stamp = Util.timestamp(), after = hour.format(new Date());
			assertTrue(stamp, stamp.length() == 14 && (stamp.startsWith(before) || stamp.startsWith(after)));
		} finally {
			TimeZone.setDefault(zone);
		}

		// Items are trimmed and the empty item between the two commas is dropped, but the one
		// after the last comma is kept.
		assertEquals(Arrays.asList("a", "b", ""), Util.splits(" a,,b, ", ','));
		assertTrue(Util.isNumeric("-12") && Util.isNumeric("1.5") && !Util.isNumeric("1a"));
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", Util.strEntitize("<a href=\"x\">&"));
		assertTrue(Util.isAltServerURL("ldap://127.0.0.1:2389") && !Util.isAltServerURL("my_host:1"));
		GregorianCalendar d = Util.strToDate("2006-01-02 13:04:05");
		assertEquals(13, d.get(GregorianCalendar.HOUR_OF_DAY));
		assertEquals("2006-01-02 13:04:05", Util.dateToStr(d));
	}

	@Test
	public void byteToolEncodesAndCompares() {
		byte[] b = new byte[14];
		// With false the low byte comes first (258 puts 2 in b[0]); the one-argument intToBytes
		// writes the high byte first, {0, 0, 1, 2}.
		ByteTool.intToBytes(b, 0, 258, false);
		ByteTool.shortToBytes(b, 4, (short) -2);
		ByteTool.longToBytes(b, 6, -5L);
		assertEquals(258, ByteTool.bytesToInt(b, 0, false));
		assertEquals(2, b[0]);
		assertEquals(-2, ByteTool.bytesToShort(b, 4));
		// The long is written without a flag and read back with true, so the default order must
		// match true.
		assertEquals(-5L, ByteTool.bytesToLong(b, 6, true));
		assertArrayEquals(new byte[] {0, 0, 1, 2}, ByteTool.intToBytes(258));
		assertEquals(Long.MIN_VALUE + 7, ByteTool.bytesToLong(ByteTool.longToBytes(Long.MIN_VALUE + 7), 0, true));

		byte[] abc = "abcabd".getBytes();
		// 0x80 sorts below 0, so bytes are compared as signed values (-128 < 0).
		assertEquals(-1, ByteTool.compare(new byte[] {(byte) 0x80}, 0, new byte[] {0}, 0, 1));
		assertEquals(1, ByteTool.compare(abc, 0, "abc".getBytes(), 0, 3));
		// The search starts at offset 1 and finds "abd" at index 3.
		assertEquals(3, ByteTool.indexOf(abc, 1, "abd".getBytes()));
		assertTrue(ByteTool.startsWithIgnoreCase(abc, 0, "ABC".getBytes()));
		// Windows of length 2 over "abcd" are ab, bc and cd, three in all; a string shorter than
		// the window gives null.
		List windows = ByteTool.buildInternalSubstrings("abcd", (short) 2);
		assertEquals(3, windows.size());
		assertArrayEquals("cd".getBytes(), (byte[]) windows.get(2));
		// The element at index 1 is a zero byte followed by "ab", so the windows start with
		// padding before the first byte.
		assertArrayEquals(new byte[] {0, 'a', 'b'}, (byte[]) ByteTool.buildSubstrings(abc, (short) 3).get(1));
		assertNull(ByteTool.buildInternalSubstrings("a", (short) 2));
		// The single byte 0xe9 becomes one char, é.
		assertEquals("caf\u00e9", ByteTool.toString(new byte[] {'c', 'a', 'f', (byte) 0xe9}));
	}

	@Test
	public void queueIsFirstInFirstOut() {
		Queue q = new Queue();
		q.insert("a");
		q.insert("b");
		assertTrue(q.contains("b") && q.size() == 2);
		assertEquals("a", q.remove());
		assertEquals("b", q.remove());
		assertTrue(q.isEmpty());
		assertNull(q.remove());
	}

	@Test
	public void logWritesUpToItsThreshold() throws Exception {
		File f = tmp.newFile("log.txt");
		Log.setLogFile(f.getPath());
		Log.setThreshold(Log.LOG_WARNING);
		// write returns 0 when the message reaches the file and -1 when its level falls below the
		// threshold. LOG_ERR passes a LOG_WARNING threshold, and LOG_INFO doesn't.
		assertEquals(0, Log.write(Log.LOG_ERR, "disk failing"));
		assertEquals(-1, Log.write(Log.LOG_INFO, "started"));
		Log.closeLog();
		Log.setLogFile(f.getPath());
		Log.write(Log.LOG_EMERG, "down");
		Log.closeLog();
		// Reopening the same file appends, so both passing lines are there, each ending in CRLF.
		assertEquals("disk failing\r\ndown\r\n", new String(FileUtil.readFileContents(f)));
	}

	@Test
	public void xmlCopiesAnElementWithItsAttributesAndNamespace() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document src = f.newDocumentBuilder().parse(new ByteArrayInputStream(
				"<r xmlns='http://example.org/ns' id='7'><a> text </a><!--c--></r>".getBytes()));
		Document doc = XmlUtils.newDocument();
		Element parent = doc.createElement("parent");
		doc.appendChild(parent);

		// The copy is appended under parent and returned.
		Element copy = (Element) XmlUtils.importNodeByCopy(parent, src.getDocumentElement());
		assertSame(copy, parent.getFirstChild());
		assertEquals("http://example.org/ns", copy.getNamespaceURI());
		// The default namespace also appears on the copy as an xmlns attribute.
		assertEquals("http://example.org/ns", XmlUtils.getAttributeValue(copy, "xmlns"));
		// The text is trimmed, and the comment node is copied too, so the copy has two children.
		assertEquals("text", XmlUtils.getTextValue(copy.getFirstChild()));
		assertEquals(2, copy.getChildNodes().getLength());
		assertEquals("7", XmlUtils.getAttributeValue(copy, "id"));
		assertEquals("", XmlUtils.getTextValue(copy));

		Element pre = f.newDocumentBuilder().parse(new ByteArrayInputStream(
				"<p:e xmlns:p='urn:pre' p:k='v'/>".getBytes())).getDocumentElement();
		copy = (Element) XmlUtils.importNodeByCopy(parent, pre);
		assertEquals("urn:pre", copy.getNamespaceURI());
		// The prefixed namespace is declared as xmlns:p, and the prefixed attribute keeps its
		// namespace.
		assertEquals("urn:pre", XmlUtils.getAttributeValue(copy, "xmlns:p"));
		assertEquals("v", copy.getAttributeNS("urn:pre", "k"));
	}
}
