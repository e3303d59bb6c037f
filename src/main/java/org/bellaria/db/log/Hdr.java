package org.bellaria.db.log;

import java.io.Serializable;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.helper.ByteTool;

/**
 * BellaRia
 *
 */
public class Hdr implements Serializable
{
	/**
	 * Serialized layout: 4 bytes of prevOffset, then 2 bytes of length, 6 bytes in total.
	 */
	private int prevOffset;

	/**
	 * Being a short, the record length is at most 32767 bytes.
	 */
	private short length;

	// byte order flag passed to ByteTool
	private static boolean msbFirst = true;

	static int HDR_PREVOFFSET_SIZE = 4;

	static int HDR_LENGTH_SIZE = 2;

	public Hdr()
	{
	}

	public Hdr(int newPrevOffset, short newLength)
	{
		prevOffset = newPrevOffset;
		length = newLength;
	}

	public void setPrevOffset(int newPrevOffset)
	{
		prevOffset = newPrevOffset;
	}

	public void setLength(short newLength)
	{
		length = newLength;
	}

	public int getPrevOffset()
	{
		return prevOffset;
	}

	public short getLength()
	{
		return length;
	}

	/**
	 * read header to object from byte array
	 * 
	 * @param bytes
	 *            byte array, MSB first?
	 * @param start
	 *            offset in array to start getting bytes</br> <b>Note:</b> use
	 *            <var>msbFirst</var> to set MSB or LSB byte order.
	 * @return boolean return <true> if the object is correctly initialized
	 */
	public boolean read(byte[] bytes, int start) throws BellaRiaException
	{
		// Bad input yields false rather than an exception, so callers must check the result.
		if (bytes == null)
		{
			return false;
		}
		// check if there are enough space in byte array
		if ((bytes.length - start) < getHdrLength())
		{
			return false;
		}

		// For example, a 10-byte array read from start 5 has only 5 bytes left. Since 5 is less
		// than 6, the method returns false before reaching this point.
		int step = start;

		// read prevOffset from bytes
		prevOffset = ByteTool.bytesToInt(bytes, step, msbFirst);

		// read length from bytes
		step = start + HDR_PREVOFFSET_SIZE;
		length = ByteTool.bytesToShort(bytes, step, msbFirst);
		return true;
	}

	/**
	 * maps object to byte array
	 * 
	 * @param byteArray
	 *            byte array to contain this map
	 * @param start
	 *            offset to start adding to byte array
	 */
	public void toBytes(byte[] byteArray, int start)
	{

		// store prevOffset in bytes from left to right
		ByteTool.intToBytes(byteArray, start, prevOffset, msbFirst);

		// store length in bytes from left to right
		ByteTool.shortToBytes(byteArray, start + HDR_PREVOFFSET_SIZE, length);
	}

	/**
	 * 
	 * @return int
	 */
	public static int getHdrLength()
	{
		// size of prevOffset and length in bytes
		return (HDR_PREVOFFSET_SIZE + HDR_LENGTH_SIZE);
	}

}
