/*
 * Checks the kernel's error codes and exception. ErrorCodeTest.main must print nothing but "All
 * codes passed." to standard output. BellaRiaException must build its message from the code's text
 * followed by either the details or the cause's toString, and must keep the cause it was given.
 */
package org.bellaria.db.exception;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class BellaRiaExceptionTest {

	@Test
	public void everyErrorCodeHasAMessage() {
		// System.out is swapped for a buffer so the printed verdict can be compared, and the
		// finally restores it even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ErrorCodeTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("All codes passed.", buf.toString().trim());
	}

	@Test
	public void carriesItsCodeMessageDetailsAndCause() {
		BellaRiaException e = new BellaRiaException(340050, "Rename a.ibk by hand.");
		// The message is the code's text, one space, then the details string.
		assertEquals("Backup file copy error. Rename a.ibk by hand.", e.getMessage());
		assertEquals("Log record not exist.", new BellaRiaException(120005).getMessage());

		IOException io = new IOException("disk full");
		e = new BellaRiaException(120002, io);
		assertSame(io, e.getCause());
		assertEquals("Log file I/O error. java.io.IOException: disk full", e.getMessage());

		// a code with no entry has no text
		assertEquals("", ErrorCode.getMessage(100020));
	}
}
