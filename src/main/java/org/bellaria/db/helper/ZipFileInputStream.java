/*
 * Wraps a stream read from a zip archive so that closing the wrapper also closes that archive.
 * Reads, skip, reset and available pass through to the inner stream only after ensureOpen confirms
 * close has not run; after close they throw IOException, while mark and markSupported still reach
 * the inner stream.
 */
package org.bellaria.db.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class ZipFileInputStream extends InputStream
{

	public ZipFileInputStream(final ZipFile zf, final InputStream is)
	{
		this.zf = zf;
		this.is = is;
	}

	public synchronized int read() throws IOException
	{
		ensureOpen();
		return is.read();
	}

	public synchronized int available() throws IOException
	{
		ensureOpen();
		return is.available();
	}

	public synchronized void mark(final int readlimit)
	{
		is.mark(readlimit);
	}

	public boolean markSupported()
	{
		return is.markSupported();
	}

	public synchronized void reset() throws IOException
	{
		ensureOpen();
		is.reset();
	}

	public synchronized long skip(final long n) throws IOException
	{
		ensureOpen();
		return is.skip(n);
	}

	public void close() throws IOException
	{
		// Closes the entry stream before its archive, then nulls both fields so that a second
		// close does nothing.
		if (is != null)
			is.close();
		if (zf != null)
			zf.close();
		is = null;
		zf = null;
	}

	private void ensureOpen() throws IOException
	{
		if (is == null)
			throw new IOException("Stream closed");
	}

	private ZipFile zf;
	private InputStream is;
}
