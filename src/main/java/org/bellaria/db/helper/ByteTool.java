/*
 * Static helpers for byte arrays that hold words and keys: ordering and equality tests,
 * English-only case folding, prefix, suffix and substring search, and conversion of numbers to and
 * from big- or little-endian byte sequences. The shared mutable flag DEFAULT_MSB_FIRST sets the
 * byte order for the conversion overloads that take no order argument. It does not affect the
 * short and long writers, which always put the most significant byte first. The substring builders
 * cut a word into fixed-length windows, with optional edge markers, and return them as lists of
 * byte arrays. The remaining methods copy, trim, slice, append and render arrays as hex or text.
 */
package org.bellaria.db.helper;

import java.sql.Time;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Vector;

public class ByteTool {

	/**
	 * Read on every call by intToBytes(int), intToBytes(byte[],int,int) and
	 * bytesToShort(byte[],int), so changing it at runtime flips the byte order those overloads
	 * write and read; the methods that take an explicit msbFirst ignore it.
	 */
	public static boolean DEFAULT_MSB_FIRST = true; 
	
	/**
	 * Compare two byte[] ranges byte by byte; returns 1, -1 or 0.
	 */
	public static final int compare(byte[] a, int aOff, byte[] b, int bOff,
			int len) {
        // Clip the count to the shorter remaining range so indexing never runs past either array;
        // bytes compare as signed values, so 0x80 (-128) sorts below 0x01.
        int l = len;
        if (l > (a.length - aOff))
            l = a.length - aOff;
        if (l > (b.length - bOff))
            l = b.length - bOff;
        

        for (int i = 0; i < l; i++) {
            if (a[i + aOff] > b[i + bOff])
                return 1;
            if (a[i + aOff] < b[i + bOff])
                return -1;
        }

        // After an equal common prefix, the tie is broken by the whole remaining length of each
        // array, not by len: a={1,2,3}, b={1,2}, len 2 gives 1.
        if ((a.length - aOff) > (b.length - bOff))
            return 1;
        if ((a.length - aOff) < (b.length - bOff))
            return -1;
        return 0;
    }

	// compare function
	public static final boolean sameId(byte[] id1, byte[] id2) {
        // Two nulls count as equal and one null as unequal; otherwise this is exact length and
        // byte equality, scanned from the last byte to the first.
        if ((id1 == null) && (id2 == null))
            return true;
        if ((id1 == null) || (id2 == null))
            return false;
        if (id1.length != id2.length)
            return false;
        for (int i = id1.length - 1; i >= 0; i--) {
            if (id1[i] != id2[i])
                return false;
        }
        return true;
    }
	
	// Compares two words for equality, optionally ignoring the case of English letters.
	public static final boolean same(boolean ignoreCases,byte[] a, byte[] b) {
        // Both arrays must be non-null, since their lengths are read at once; arrays of different
        // length are never equal, even when ignoring case.
        int alen = a.length;
        int blen = b.length;
        if (alen != blen)
            return false;
        for (int i = 0; i < alen; i++) {
            if (a[i] != b[i]) {
                // With ignoreCases, a mismatch passes only when one byte is a lowercase a to z and
                // the other is exactly 32 less (its uppercase form); 'a' against 'A' passes, '1'
                // against '!' fails, and bytes of 0x80 and above are negative, so they fall to the
                // else branch and need an exact match.
                if (ignoreCases) {
                    // due to wide character range of word
                    // we just use English chars, and just lowercase/uppercase.
                    // and different bytes others does not equal the two words are always false.
                    if (a[i] >= (byte) 'a') {
                        if (a[i] <= (byte) 'z') {
                            if (a[i] - 32 != b[i]) {
                                return false;
                            }
                        } else
                            return false;
                    } else {
                        if (b[i] >= (byte) 'a') {
                            if (b[i] <= (byte) 'z') {
                                if (b[i] - 32 != a[i]) {
                                    return false;
                                }
                            } else
                                return false;
                        } else {
                            return false;
                        }
                    }
                } else
                    return false;
            }
        }
        return true;
    }

    /**
     * Linear scan using exact byte equality; every list element must be a non-null byte[], because
     * of the cast and because same reads the element's length.
     */
    public static boolean contains(AbstractList list, byte[] item){
    	if(list == null || item == null) return false;
    	
    	int size = list.size();
		for(int i=0; i<size; i++){
			byte[] listItem = (byte[]) list.get(i);
			if(!ByteTool.same(false,listItem,item)) continue;
			
			return true;
		}
		
		return false;
    }
    
    /**
     * Removes only the first element with equal content, then stops; later duplicates stay in the
     * list.
     */
    public static boolean remove(AbstractList list, byte[] item){
    	if(list == null || item == null) return false;
    	
    	int size = list.size();
		for(int i=0; i<size; i++){
			byte[] listItem = (byte[]) list.get(i);
			if(!ByteTool.same(false,listItem,item)) continue;
			list.remove(i);
			
			return true;
		}
		
		return false;
    }

    /**
     * Same folding rule as in same: equal bytes pass, otherwise one must be a lowercase ASCII
     * letter and the other its uppercase form.
     */
    private static boolean equalIgnoreCase(byte b1, byte b2){
    	if(b1 == b2){
    		return true;
    	}
    	
    	if(b1 >= (byte) 'a') {
            if(b1 <= (byte) 'z') {
                if(b1 - 32 != b2) {
                    return false;
                }
            } else {
            	return false;
            }
        } else {
            if(b2 >= (byte) 'a') {
                if(b2 <= (byte) 'z') {
                    if(b2 - 32 != b1) {
                        return false;
                    }
                } else {
                	return false;
                }
            } else {
            	return false;
            }
        }
    	
    	return true;
    }
    
	/**
	 * Compare two byte[] ranges byte by byte; returns 2 if a range exceeds its array.
	 */
	public static final int compareSubArray(byte[] a, int aOff, byte[] b,
			int bOff, int len) {
		// Unlike compare, len is not clipped: a range that runs past either array yields 2 before
		// any bytes are read, and remaining lengths never break a tie.
		int l = len;
		if (l > (a.length - aOff))
			return 2;
		if (l > (b.length - bOff))
			return 2;

		for (int i = 0; i < l; i++) {
			if (a[i + aOff] > b[i + bOff])
				return 1;
			if (a[i + aOff] < b[i + bOff])
				return -1;
		}
		return 0;
	}
	
    // byte[] composes methods
    public static final int bytesToInt(byte[] ba, int offset, boolean msbFirst) {
        // Each byte is masked with 0xff so its sign does not smear into the higher bits; {0,0,1,2}
        // gives 258 with msbFirst and 0x02010000 (33619968) without.
        if(msbFirst){
        	return ((ba[offset]) & 0xff) << 24 | ((ba[offset + 1]) & 0xff) << 16
                    | ((ba[offset + 2]) & 0xff) << 8 | ((ba[offset + 3]) & 0xff)
                    << 0;        	
        } else {
        	return ((ba[offset]) & 0xff) << 0 | ((ba[offset + 1]) & 0xff) << 8
                    | ((ba[offset + 2]) & 0xff) << 16 | ((ba[offset + 3]) & 0xff)
                    << 24;
        }
    }

    public static final long bytesToLong(byte[] ba, int offset, boolean msbFirst) {
        // Same scheme on eight bytes, using a long mask (255L) so the shifts by 32 and more are
        // done in 64-bit arithmetic.
        if(msbFirst){
            return (((ba[offset]) & 255L) << 56 | ((ba[offset + 1]) & 255L) << 48
                    | ((ba[offset + 2]) & 255L) << 40
                    | ((ba[offset + 3]) & 255L) << 32
                    | ((ba[offset + 4]) & 255L) << 24
                    | ((ba[offset + 5]) & 255L) << 16
                    | ((ba[offset + 6]) & 255L) << 8 | (ba[offset + 7]) & 255L);        	
        } else {
            return (((ba[offset]) & 255L) << 0 | ((ba[offset + 1]) & 255L) << 8
                    | ((ba[offset + 2]) & 255L) << 16
                    | ((ba[offset + 3]) & 255L) << 24
                    | ((ba[offset + 4]) & 255L) << 32
                    | ((ba[offset + 5]) & 255L) << 40
                    | ((ba[offset + 6]) & 255L) << 48
                    | ((ba[offset + 7]) & 255L) << 56);        	
        }
    }

    /**
     * The byte order comes from DEFAULT_MSB_FIRST at the time of the call.
     */
    public static final byte[] intToBytes(int v) {
    	return intToBytes(v,DEFAULT_MSB_FIRST);
    }
    
    /**
     * Unsigned shifts plus the 0xFF mask take out one byte each; 258 becomes {0,0,1,2} most
     * significant first, or {2,1,0,0} otherwise.
     */
    public static final byte[] intToBytes(int v, boolean msbFirst) {
        byte[] ret = new byte[4];
        if(msbFirst){
	        ret[0] = (byte) ((v >>> 24) & 0xFF);
	        ret[1] = (byte) ((v >>> 16) & 0xFF);
	        ret[2] = (byte) ((v >>> 8) & 0xFF);
	        ret[3] = (byte) ((v >>> 0) & 0xFF);
	        return ret;
        } else {
	        ret[3] = (byte) ((v >>> 24) & 0xFF);
	        ret[2] = (byte) ((v >>> 16) & 0xFF);
	        ret[1] = (byte) ((v >>> 8) & 0xFF);
	        ret[0] = (byte) ((v >>> 0) & 0xFF);
	        return ret;        	
        }
    }

    /**
     * Always most significant byte first, whatever DEFAULT_MSB_FIRST holds.
     */
    public static final byte[] shortToBytes(short v) {
        byte[] ret = new byte[2];
        ret[0] = (byte) ((v >>> 8) & 0xFF);
        ret[1] = (byte) ((v >>> 0) & 0xFF);
        return ret;
    }

    /**
     * Always most significant byte first; bytesToLong(ret, 0, true) reads it back.
     */
    public static final byte[] longToBytes(long v) {
        byte[] ret = new byte[8];
        ret[0] = (byte) ((v >>> 56) & 0xFF);
        ret[1] = (byte) ((v >>> 48) & 0xFF);
        ret[2] = (byte) ((v >>> 40) & 0xFF);
        ret[3] = (byte) ((v >>> 32) & 0xFF);
        ret[4] = (byte) ((v >>> 24) & 0xFF);
        ret[5] = (byte) ((v >>> 16) & 0xFF);
        ret[6] = (byte) ((v >>> 8) & 0xFF);
        ret[7] = (byte) ((v >>> 0) & 0xFF);
        return ret;
    }

    public static final void intToBytes(byte[] ret, int start, int v) {
    	intToBytes(ret,start,v,DEFAULT_MSB_FIRST);
    }
    /**
     * Writes four bytes at start..start+3 in place; the caller must leave room for them.
     */
    public static final void intToBytes(byte[] ret, int start, int v, boolean msbFirst) {
        if(msbFirst){
	        ret[start] = (byte) ((v >>> 24) & 0xFF);
	        ret[start + 1] = (byte) ((v >>> 16) & 0xFF);
	        ret[start + 2] = (byte) ((v >>> 8) & 0xFF);
	        ret[start + 3] = (byte) ((v >>> 0) & 0xFF);        	
        } else {
	        ret[start + 3] = (byte) ((v >>> 24) & 0xFF);
	        ret[start + 2] = (byte) ((v >>> 16) & 0xFF);
	        ret[start + 1] = (byte) ((v >>> 8) & 0xFF);
	        ret[start] = (byte) ((v >>> 0) & 0xFF);        	
        }
        
    }

    /**
     * Writes two bytes at start in big-endian order, independent of DEFAULT_MSB_FIRST.
     */
    public static final void shortToBytes(byte[] ret, int start, short v) {
        ret[start] = (byte) ((v >>> 8) & 0xFF);
        ret[start + 1] = (byte) ((v >>> 0) & 0xFF);
    }

    /**
     * Writes eight big-endian bytes at start..start+7 of the caller's array.
     */
    public static final void longToBytes(byte[] ret, int start, long v) {
        ret[start] = (byte) ((v >>> 56) & 0xFF);
        ret[start + 1] = (byte) ((v >>> 48) & 0xFF);
        ret[start + 2] = (byte) ((v >>> 40) & 0xFF);
        ret[start + 3] = (byte) ((v >>> 32) & 0xFF);
        ret[start + 4] = (byte) ((v >>> 24) & 0xFF);
        ret[start + 5] = (byte) ((v >>> 16) & 0xFF);
        ret[start + 6] = (byte) ((v >>> 8) & 0xFF);
        ret[start + 7] = (byte) ((v >>> 0) & 0xFF);
    }

    // composes bytes transform implimentation
	public static short bytesToShort(byte[] ba, int offset, boolean msbFirst){
		// Combines two masked bytes, then casts to short, so {0xFF,0xFF} gives -1.
		if(msbFirst) {
			return (short) ((ba[offset] & 0xFF) << 8 | (ba[offset+1] & 0xFF) << 0);
		} else {
			return (short) ((ba[offset] & 0xFF) << 0 | (ba[offset+1] & 0xFF) << 8);
		}
	}
	
	public static short bytesToShort(byte[] ba, int offset){
		return bytesToShort(ba,offset,DEFAULT_MSB_FIRST);
	}
	
    /**
     * The int promotion sign-extends, but masking with 0x7f and 0x80 keeps only the low eight
     * bits, giving 0..255: (byte)0xFF becomes 127 + 128 = 255.
     */
    public static short unsignedByteToShort(byte ubyte) {
        return (short) ((ubyte & 0x7f) + (ubyte & 0x80));
	}
	
    /**
     * Builds an indented hex dump: each level adds four spaces.
     */
    public static String toHexString(int level, byte[] bytes, int off, int len) {
    	StringBuffer inds = new StringBuffer();
    	int i;
    	for(i=0; i<level; i++) {
    		inds.append("    ");
    	}
    	
        String hexString = new String("0123456789ABCDEF");
        StringBuffer res = new StringBuffer();
        for (i = 0; i < len; i++) {
        	// A CRLF and the indent come before every run of 16 bytes, the first one included, and
        	// one more CRLF ends the dump; each byte prints as two uppercase hex digits and a
        	// space.
        	if(i % 16 == 0) res.append("\r\n").append(inds.toString());
        	
            res.append(hexString.charAt((bytes[i + off] >> 4) & 0x0F));
            res.append(hexString.charAt((bytes[i + off]) & 0x0F));
            res.append(" ");
        }
        
        res.append("\r\n");
        
        return res.toString();
    }

	/**
	 * Compact form of the dump above: two hex digits per byte, with no separators or line breaks,
	 * so {0x0A,0xFF} gives "0AFF".
	 */
	public static String hexString(byte[] bytes, int off, int len) {
		String hexString = new String("0123456789ABCDEF");
		StringBuffer res = new StringBuffer();

		for (int i = 0; i < len; i++) {
			res.append(hexString.charAt((bytes[i + off] >> 4) & 0x0F));
			res.append(hexString.charAt((bytes[i + off]) & 0x0F));
		}

		return res.toString();
	}

	// each byte becomes one char
    public static String toString(byte[] src) {
        if (src == null)
            return null;
        int length = src.length;
        StringBuffer dst = new StringBuffer();
		for(int i=0;i<length;i++){
			// Masking maps each byte to a char from 0 to 255, so 0xE9 becomes U+00E9 rather than a
			// negative value.
			dst.append((char)(src[i] & 0xFF));
		}
        return dst.toString();
    }
    
    public static AbstractList buildSubstrings(byte[] value, short subStringLength) {

        ArrayList result = null;
        int resultsize = 0;
        byte[] internal;

        // A word shorter than the window length yields a one-item list holding the same array, not
        // a copy.
        if (value.length < subStringLength) {
            result = new ArrayList(1);
            result.add(value);
            return result;
        } 
        
        // Capacity matches the final count: the word, two edge grams and length - n + 1 windows;
        // for length 4 and n 3 that is 5.
        resultsize = value.length - subStringLength + 1 + 2 + 1;
        result = new ArrayList(resultsize);
        
        byte[] first = new byte[subStringLength];
        byte[] last = new byte[subStringLength];
        
        // The edge grams use byte 0 as a boundary marker: for "abcd" and n 3 they are {0,'a','b'}
        // and {'c','d',0}. With n 0 there is no slot for the marker and this store fails.
        first[0] = 0;
        System.arraycopy(value, 0, first, 1, subStringLength-1);
        System.arraycopy(value, value.length - subStringLength + 1, last, 0, subStringLength-1);
        last[subStringLength-1] = 0;
        
        result.add(value);
        result.add(first);
        result.add(last);
        
        // Windows start at every offset from 0 to length - n, so "abcd" with n 3 gives "abc" and
        // "bcd", each a fresh copy.
        for (int i = 0; i <= value.length - subStringLength; i++) {
            internal = new byte[subStringLength];
            System.arraycopy(value, i, internal, 0, subStringLength);
            result.add(internal);
        }

        return result;
    }
    
    /**
     * If value is not English, viewed as non-ANSI char set, then result byte stream is trouble.
     */
    public static AbstractList buildSubstrings(String value, short subStringLength) {

        ArrayList result = null;
        int resultsize = 0;
        String internal;

        // Lengths here count chars, while the results are byte arrays from the platform default
        // charset, so one window may encode to more than n bytes.
        if (value.length() < subStringLength) {
            result = new ArrayList(1);
            result.add(value.getBytes());
            return result;
        } 
        
        resultsize = value.length() - subStringLength + 1 + 2 + 1;
        result = new ArrayList(resultsize);
        // The text version marks edges with '^' and '$' instead of byte 0: "abcd" with n 3 yields
        // "abcd", "^ab", "cd$", "abc", "bcd".
        StringBuffer first = new StringBuffer("^");
        first.append(value.substring(0, subStringLength-1));
        StringBuffer last = new StringBuffer();
        last.append(value.substring(value.length()-subStringLength+1));
        last.append("$");
        
        result.add(value.getBytes());
        result.add(first.toString().getBytes());
        result.add(last.toString().getBytes());
        
        for (int i = 0; i <= value.length() - subStringLength; i++) {
            internal = value.substring(i,i+subStringLength);
            result.add(internal.getBytes());
        }

        return result;
    }
    
    public static AbstractList buildWordlists(String value) {
        // Each piece that Util.splits returns for the space separator is encoded with the platform
        // default charset, keeping the order of the pieces.
        AbstractList words = Util.splits(value, ' ');
        int word_size = words.size();
        ArrayList result = new ArrayList(word_size);
        for (int i = 0; i < word_size; i++) {
            result.add(((String) words.get(i)).getBytes());
        }
        return result;
    }
    
    /**
     * Only the plain windows, without the whole word or the edge grams; returns null rather than
     * an empty list when the word is shorter than the window.
     */
    public static AbstractList buildInternalSubstrings(byte[] value, short subStringLength) {
        ArrayList result = null;
        int resultsize = 0;
        byte[] internal;

        if (value.length < subStringLength) {
            return null;
        } else {
            resultsize = value.length - subStringLength;
            result = new ArrayList(resultsize);
            
        }
        
        // Yields length - n + 1 windows: "abcd" with n 2 gives "ab", "bc", "cd".
        for (int i = 0; i <= value.length - subStringLength; i++) {
            internal = new byte[subStringLength];
            System.arraycopy(value, i, internal, 0, subStringLength);
            result.add(internal);
        }

        return result;
    }
    
    /**
     * Text counterpart of the byte version; windows are cut by char index and then encoded with
     * the default charset.
     */
    public static AbstractList buildInternalSubstrings(String value, short subStringLength) {
        ArrayList result = null;
        int resultsize = 0;
        String internal;

        if (value.length() < subStringLength) {
            return null;
        } else {
            resultsize = value.length() - subStringLength;
            result = new ArrayList(resultsize);
        }

        for (int i = 0; i <= value.length() - subStringLength; i++) {
            internal = value.substring(i,i + subStringLength);
            result.add(internal.getBytes());
        }
        
        return result;
    }
    
    public static final int indexOf(byte[] src, int fromIndex, byte[] str) {

        byte[] srcArr = src;
        byte[] strArr = str;

        // If str is longer than src, max is negative and the loop never runs, so the result is -1.
        int max = src.length - str.length;

        if (fromIndex < 0) {
            fromIndex = 0;
        } else if (fromIndex >= src.length) {
            return  -1;
        }
        // Naive search: at each start, compare byte by byte until str is exhausted or a byte
        // differs; "hello" with "ll" gives 2. An empty str matches at fromIndex as long as
        // fromIndex is below src.length.
        int i = (fromIndex < 0) ? 0 : fromIndex;

        for (; i <= max; i++) {
            int remaining = str.length;
            int srcPos = i;
            int strPos = 0;
            while (true) {
                if (remaining-- == 0) {
                    return i;
                }

                byte s = srcArr[srcPos++];
                byte c = strArr[strPos++];

                if (s != c) {
                    break;
                }
            }
        }

        return -1;
    }

    /**
     * return the first index of match
     */
    public static final int indexOf(byte[] src, byte[] str) {
        return indexOf(src, 0, str);
    }

    /**
     * return the first index of b at or after fromIndex
     */
    public static final int indexOf(byte[] src, int fromIndex, byte b) {

        // Linear scan for a single byte; a negative fromIndex is raised to 0, and a start at or
        // beyond the end returns -1.
        int max = src.length - 1;

        if (fromIndex < 0) {
            fromIndex = 0;
        } else if (fromIndex >= src.length) {
            return -1;
        }

        int i = (fromIndex < 0) ? 0 : fromIndex;

        for (; i <= max; i++) {
            if (src[i] == b) {
                return i;
            }
        }

        return -1;
    }


    /**
     * The bound is written as srcOffset > src.length - pc so that a huge srcOffset cannot overflow
     * when the prefix length is added; an empty prefix matches at any offset from 0 to src.length.
     */
    public static final boolean startsWith(byte[] src, int srcOffset,
            byte[] prefix) {
        int to = srcOffset;
        int po = 0;
        int pc = prefix.length;

        // Note: srcOffset might be near -1>>>1.
        if ((srcOffset < 0) || (srcOffset > src.length - pc)) {
            return false;
        }

        while (--pc >= 0) {
            if (src[to++] != prefix[po++]) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Same bounds rule as startsWith, with each byte pair tested by equalIgnoreCase so that 'a'
     * matches 'A' but non-letters must be equal.
     */
    public static final boolean startsWithIgnoreCase(byte[] src, int srcOffset, byte[] prefix) {
        int to = srcOffset;
        int po = 0;
        int pc = prefix.length;

        // Note: srcOffset might be near -1>>>1.
        if ((srcOffset < 0) || (srcOffset > src.length - pc)) {
            return false;
        }

        while(--pc >= 0){
        	if (!equalIgnoreCase(src[to++], prefix[po++])) {
        		return false;
        	}
        }

        return true;
    }

    /**
     * test start with
     */
    public static final boolean startsWith(byte[] src, byte[] prefix) {
        return startsWith(src, 0, prefix);
    }

    /**
     * test end with
     */
    public static final boolean endsWith(byte[] src, byte[] suffix) {
        // A suffix longer than src fails early; otherwise the test is a prefix match at offset
        // src.length - suffix.length.
        if (src.length < suffix.length) {
            return false;
        }

        return startsWith(src, src.length - suffix.length, suffix);
    }
    
    public static final boolean endsWithIgnoreCase(byte[] src, byte[] suffix) {
        if (src.length < suffix.length) {
            return false;
        }

        return startsWithIgnoreCase(src, src.length - suffix.length, suffix);  	
    }

    /**
     * test byte is digit
     */
    public static final boolean isDigit(byte src) {
        // Only the ASCII digits '0' to '9' qualify.
        if (src >= '0' && src <= '9') {
            return true;
        }

        return false;
    }

    /**
     * test byte[] is a number
     */
    public static final boolean isNumber(byte[] src) {
        // Empty input is not a number, and signs, points or spaces fail too, so "-1" and "1.5"
        // give false.
        if (src.length == 0) {
            return false;
        }

        for (int i = 0; i < src.length; i++) {
            if (src[i] < '0' || src[i] > '9') {
                return false;
            }
        }

        return true;
    }

    public static final boolean regionMatches(boolean ignoreCase, byte[] a,
			int aOff, byte[] b, int bOff, int len) {
		int alen = a.length;
		int blen = b.length;

		// The bounds are tested by subtraction, as in startsWith, so offset plus len cannot
		// overflow; a negative offset or a range past either end gives false.
		if (aOff < 0 || bOff < 0 || aOff > alen - len || bOff > blen - len) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			int tempaoff = i + aOff;
			int tempboff = i + bOff;
			// Exact bytes pass at once; only mismatches reach the case rule, which accepts a
			// lowercase a to z against its uppercase form, in either order.
			if (a[tempaoff] != b[tempboff]) {
				// good that most of the time we won't get here
				if (!ignoreCase){
					return false;
				}

				// due to wide character range of word
				// we just use English chars, and just lowercase/uppercase.
				// and different bytes others does not equal the two words are always false.

				if (a[tempaoff] >= (byte) 'a') {
					if (a[tempaoff] <= (byte) 'z') {
						if (a[tempaoff] - 32 != b[tempboff]) {
							return false;
						}
					} else
						return false;
				} else {
					if (b[tempboff] >= (byte) 'a' && b[tempboff] <= (byte) 'z') {
						if (b[tempboff] - 32 != a[tempaoff]) {
							return false;
						}
					} else
						return false;

				}
			}
		}

		return true;
	}

    /**
     * convert uppercase english word to lowercase
     * 
     * @param src
     */
    public static final void toLowerCase(byte[] src) {
        final int len = src.length;

        for (int i = 0; i < len; i++) {
            // good that just deal with english word
            if ((src[i] >= (byte) 'A') && (src[i] <= (byte) 'Z')) {
                // Adds 32 in place, so only 'A' to 'Z' change and other bytes, including those
                // above 0x7F, stay as they are.
                src[i] += (byte) 32;
            }
        }
    }
    
    public static final byte[] toLowerCase2(byte[] src) {
        final int len = src.length;

        // dst is the same array as src, so the caller's array is lowered in place and that same
        // array is returned.
        byte[] dst = src;
        for (int i = 0; i < len; i++) {
            // good that just deal with english word
            if ((src[i] >= (byte) 'A') && (src[i] <= (byte) 'Z')) {
                dst[i] = (byte)(src[i] + (byte) 32);
            }
        }

        return dst;
    }

    /**
     * convert uppercase english word to lowercase
     * 
     * @param src
     */
    public static final void toLowerCase(byte[] src, byte[] dest) {
        // Copies each byte to dest, lowering A to Z on the way; dest must hold at least src.length
        // bytes.
        final int len = src.length;

        for (int i = 0; i < len; i++) {
            dest[i] = src[i];
            // good that just deal with english word
            if ((dest[i] >= (byte) 'A') && (dest[i] <= (byte) 'Z')) {
                dest[i] += (byte) 32;
            }
        }
    }
    
    public static final boolean contains(Vector vec, byte[] ba){
    	int vecsize = vec.size();
    	int alen;
    	int blen;
    	int j;
    	for(int i=0 ; i<vecsize ; i++){
    		byte[] temp = (byte[]) vec.elementAt(i);
    		// A length mismatch sets j past alen, so the inner loop is skipped and the j == alen
    		// test fails.
    		j = 0 ;
    		alen = temp.length; 
    		blen = ba.length;
    		// different lengths can never match
    		if(alen != blen) j = alen + 1;
    		for(; j<alen ; j++){
    			if(temp[j]!=ba[j]) break;
    		}
    		if(j==alen) return true;
    	}    	
    	return false;
    }
    
    public static final boolean contains(byte[][] values, byte[] val){
    	for(int i=0 ; i<values.length ; i++){
    		// Using val.length as len with both offsets 0, compare returns 0 only when the lengths
    		// are equal and every byte matches, so this is an exact equality test.
    		if( ByteTool.compare( values[i],0, val,0, val.length)==0){
    			return true;
    		}
    	}    	
    	return false;
    }
    
    /**
     * append byte[] values to byte[] src
     * @param src
     * @param values
     * @return byte[] dst
     */
    public static final byte[] append(byte[] src, byte[] values){
        // Returns a new array of both lengths added together; neither input is changed.
        final int lengthSrc = src.length;
        final int lengthValues = values.length;
        byte[] dst = new byte[lengthSrc+lengthValues];
        System.arraycopy( src ,0, dst,0, lengthSrc );
        System.arraycopy( values,0, dst,lengthSrc, lengthValues );
        
        return dst;
    }

    // must ensure the src is not null
    public static final byte[] trim(byte[] src) {
        final int len = src.length;
        int start = 0;       
        int end = len - 1;

        // Bytes 0 to 32 (control characters and space) are stripped from both ends; bytes of 0x80
        // and above are negative and are kept.
        while (start < len && src[start] >= 0 && src[start] <= 32) {
            start++;
        }
        while (end > start && src[end] >= 0 && src[end] <= 32) {
            end--;
        }

        // For input made only of such bytes, start reaches len and the length becomes 0, so an
        // empty array is returned, not null.
        return subByteArray(src, start, end - start + 1);
    }

    /**
     * Copies the first length bytes; returns null when length exceeds the array.
     */
    public static final byte[] subByteArray(byte[] src, int length) {
    	int maxLength = src.length;
    	if(length > maxLength) return null;
    	
        byte[] dst = new byte[length];
        System.arraycopy(src, 0, dst, 0, length);
        
        return dst;
    }
    
    /**
     * Copies the tail from start to the end; a start at or past the end gives null.
     */
    public static final byte[] subByteArray2(byte[] src, int start) {
    	int maxLength = src.length;
    	if(start >= maxLength) return null;
    	
    	int length = maxLength - start;
        byte[] dst = new byte[length];
        System.arraycopy(src, start, dst, 0, length);
        
        return dst;
    }

    public static final byte[] copyByteArray(byte[] str, int start, int length) {
        int maxLength = str.length;
        // A range that overflows the array prints a message and returns null instead of throwing.
        if(start > maxLength || length > maxLength || start+length > maxLength){
            System.out.println("copyByteArray exception, start/(start+length) > str.length");
            return null;
        }
        byte[] temp = new byte[length];
        System.arraycopy(str,start, temp,0, length);
        return temp;
    }
    
    /**
     * Same checks and copy as copyByteArray, under the same message.
     */
    public static final byte[] subByteArray(byte[] str, int start, int length) {
        int maxLength = str.length;
        if(start > maxLength || length > maxLength || start+length > maxLength){
            System.out.println("copyByteArray exception, start/(start+length) > str.length");
            return null;
        }
        byte[] temp = new byte[length];
        System.arraycopy(str,start, temp,0, length);
        return temp;
    }    
    
    /**
     * start and end must be smaller than the length of str;
     * and start must not be greater than end.
     * @param str  big byte sequence
     * @param start start position of big byte sequence
     * @param end end position (inclusive) of big byte sequence
     * @return new byte sequence
     */
    public static final byte[] subByteArray2(byte[] str, int start, int end) {
        int maxLength = str.length;
        if(start >= maxLength || end >= maxLength || start > end){
            System.out.println("copyByteArray exception, start/(start+length) > str.length   or  start > end");
            return null;
        }
        // end is inclusive, so start 1 and end 3 copy three bytes.
        int length = end - start + 1;
        byte[] temp = new byte[length];
        System.arraycopy(str,start, temp,0, length);
        return temp;
    }    
    
    /**
     * display current time
     *
     */
    public static final void displayCurrentTime() {
        long temp = System.currentTimeMillis();
        // java.sql.Time prints only the clock part, in hh:mm:ss form.
        Time tempTime = new Time(temp);
        System.out.println("Current Time: "+tempTime.toString());
    }

	public static String UTF8String(byte[] str){
		try {
			// Decodes as UTF-8; any exception, including a null array, gives null instead of being
			// thrown.
			return new String(str,"UTF8");
		}catch(Exception e){
			return null;
		}
	}    
}
