/*
 * Static helpers for file system work: recursive deletion, pattern-based deletion, size totals,
 * emptying and copying directories, saving streams or strings, copying byte ranges, and keeping a
 * file as a single-entry compressed companion. The companion of a plain path X is the archive
 * X.zip, and every helper builds that name the same way. zipFile writes X.zip from a source file
 * and an existing prefix, then deletes X; the unzipFile variants expand X.zip back into X, and the
 * ranged copyFile expands any companion before writing. backupFile keeps a sibling copy named X
 * plus "." plus an extension, which restoreFile later puts back or clearBackupFile discards, so
 * the same extension must be passed to all three.
 */
package org.bellaria.db.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Misc utility functions for file system access.
 */
public class FileUtil {
	
	/**
	 * Suffix appended to a plain path to name its compressed companion, so "data/t.db" pairs with
	 * "data/t.db.zip".
	 */
	public static final String ZIP=".zip";

    /** Use this Logger to post selective tracing. */
    private static final Logger logger = Logger.getLogger(FileUtil.class);
    
    /**
     * Read once at class load, "\" on Windows and "/" elsewhere; used to join a directory's
     * absolute path with its child names and to split paths in createFileDir.
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	/** Recursively remove a file or directory.
	@param  tbrDir  The file or directory to be removed.
	@return true if the file or directory has been 
		successfully removed, false otherwise. */
	public static boolean removeFileOrDirectory( File tbrDir)
	{
		// A plain file is deleted directly; for a path that does not exist delete returns false,
		// so removing nothing reports failure.
		if( ! tbrDir.isDirectory())
		{	
		    return tbrDir.delete();
		}

		// list returns null when the directory cannot be read; the loop is then skipped and the
		// final delete alone decides the result.
		String [] filesTbd =tbrDir.list();
    	
		if( filesTbd != null)
		{
    		for(int i=0; i<filesTbd.length; i++)
			{	
				String f_str = new StringBuffer()
				               .append( tbrDir.getAbsolutePath())
				               .append( FILE_SEPARATOR)
				               .append( filesTbd[i]).toString();
				File tbd = new File( f_str);
				if( tbd.isDirectory())
				{	
			        // Stops at the first failure, and entries already deleted stay gone, so a
			        // false result can leave a partly emptied tree.
			        if( ! removeFileOrDirectory( tbd))
				        return false;
    			}
				else
				{
				    if( ! tbd.delete())
						return false;
    			}
			}
		}
		// The directory is removed last because File.delete refuses a directory that still has
		// children.
		return tbrDir.delete();
    }
	
	/** Recursively remove all files in a directory which match the regular expression.
	@param  tbrDir  The file or directory to be removed.
	@param  regEx   The regular express of file in format of Perl5.
	@return true if all the files in the directory matching the regular expression 
	        have been successfully removed, false otherwise. */
	public static boolean removeFiles( File tbrDir, String regEx)
	{
        // For a single file a non-matching name counts as success. Directories themselves are
        // never deleted by this method, even when left empty.
        if( ! tbrDir.isDirectory())
        {
            if( matchPattern( tbrDir.getName(), regEx))
                return tbrDir.delete();
            else
                return true;
        }
        
        String [] filesTbd =tbrDir.list();
        
        if( filesTbd != null)
        {
            for(int i=0; i<filesTbd.length; i++)
            {
                String f_str = new StringBuffer()
                               .append( tbrDir.getAbsolutePath())
                               .append( FILE_SEPARATOR)
                               .append( filesTbd[i]).toString();
                File tbd = new File( f_str);
                if( tbd.isDirectory())
                {   
                    // Subdirectories are always descended into; only file names are tested against
                    // the pattern.
                    if( ! removeFiles( tbd, regEx))
                        return false;
                }
                else
                {
                    // Only the bare name is tested, so ".*\\.tmp" removes "a/b/x.tmp" while
                    // "b/x.tmp" matches nothing.
                    if( matchPattern( tbd.getName(), regEx))
                    {
                        if( ! tbd.delete())
                            return false;
                    }
                }
            }
        }
        // Also reached when the directory listing failed, which is reported as success.
        return true;
    }
    
    /** Check if the specific file matches the pattern.
    @param fileName The name of the file, no path information.
    @param regex The regular express of file in format of Perl5.
    @return true if this file name matches the pattern, false otherwise. */
    public static boolean matchPattern( String fileName, String regex)        
    {
        // A null pattern matches every name, so removeFiles(dir, null) deletes all files but keeps
        // the directory tree.
        if( regex == null)
            return true;
        
        // Compiled on every call; an invalid pattern throws PatternSyntaxException. matches
        // requires the whole name to match, so "tmp" does not match "x.tmp".
        Pattern p = Pattern.compile( regex);
        Matcher m = p.matcher( fileName);
        return m.matches();
    }
	
	/**
	 * Sums the lengths of all regular files below a path; directory entries add nothing
	 * themselves, and File.length gives 0 for a missing path. A directory holding a 100-byte file
	 * and a subdirectory with a 50-byte file gives 150.
	 */
	public static long getFileOrDirectorySize( File tbrDir)
	{
		long size = 0;
		
		if( ! tbrDir.isDirectory())
		{	
		    size += tbrDir.length();
		}
		else
		{
		    String [] filesTbd =tbrDir.list();
				
			if( filesTbd != null)
			{
			    for(int i=0; i<filesTbd.length; i++)
			    {	
					String f_str = new StringBuffer()
				   		   .append( tbrDir.getAbsolutePath())
				   		   .append( FILE_SEPARATOR)
				   		   .append( filesTbd[i]).toString();
					File tbd = new File( f_str);
					if( tbd.isDirectory())
					{	
					    size += getFileOrDirectorySize(tbd);
					}
					else
					{
					    size += tbd.length();
					}
			    }
			}
		}
		return size;
	}
	
	/** Delete all the files in a given directory; sub-directories are
	emptied when recursive is true, otherwise they are deleted. */
	public static boolean emptyDirectory( File dir, boolean recursive)
	{
		// A non-directory path returns false without touching anything.
		if( ! dir.isDirectory())
			return false;
    	
		File [] files =dir.listFiles();
		
		if( files == null)
		    return false;
    	
		for (int i = 0; i < files.length; i++) 
		{
			// With recursive true, subdirectories are emptied but kept. With false, a subdirectory
			// goes to delete, which succeeds only if it is already empty; otherwise the method
			// returns false.
			if( files[i].isDirectory() && recursive)
			{
				if( !emptyDirectory(files[i], recursive))
					return false;
			}
			else
			{
				// The first failed deletion aborts the loop; earlier deletions are kept.
				if( !files[i].delete())
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Delete all the file including sub-directory.
	 * @param dir The full path of the directory to remove.
	 * 		Format: /aaa/bbb/ddd or c:\aaa\bbb\ddd
	 * @return true if the directory was removed, false otherwise.
	 */
	public static boolean removeDirectory( String dir)
	{
		// A plain file or a missing path gives false and nothing is deleted.
		File dirFile = new File( dir);
		if( ! dirFile.isDirectory())
			return false;
		return removeFileOrDirectory( dirFile);
	}
    
    /**
     * This will write the stream to the specific directory.
     */
public static void saveFile(String dir, String fileName, 
					        InputStream in) throws IOException 
{
	// Creates or truncates the target. Both streams are closed, including the caller's input, also
	// when reading or writing fails.
	FileOutputStream out = new FileOutputStream(
			new File(dir + File.separator + fileName));
	try {
	// Copies in 1 KB chunks until read signals the end of the stream.
	byte[] buf = new byte[1024];
	int ret = in.read(buf);
	while (ret > 0) 
	{
		out.write(buf, 0, ret);
		ret = in.read(buf);
	}
	} finally {
	out.close();
	in.close();
	}
}    

    /**
     * This will write the stream to that full path.
     */
	public static void saveFile(String filePath, InputStream in) 
			throws IOException 
	{
	// Same loop as the directory variant; an existing file is truncated, and a missing parent
	// directory makes the FileOutputStream constructor throw FileNotFoundException.
	FileOutputStream out = new FileOutputStream(new File(filePath));
	try {
	byte[] buf = new byte[1024];
	int ret = in.read(buf);
	while (ret > 0) 
	{
		out.write(buf, 0, ret);
		ret = in.read(buf);
	}
	} finally {
	out.close();
	in.close();
	}
	}    
	
	/**
	 * Replaces the file's content with the string encoded as UTF-8. UTF-8 is a standard charset on
	 * every Java platform, so the catch branch is not expected to run.
	 */
	public static void saveFile(String filePath, String content) 
			throws IOException 
	{
	FileOutputStream out = new FileOutputStream(filePath);
	byte[] data = null;
	try {
		data = content.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	}
	try {
		out.write(data);
	} finally {
		out.close();
	}
	}    	
	
	/**
	 * Grows the result in chunks sized by what available reports, appending however many bytes
	 * each read returns. The loop ends once available reports 0, and an empty file gives an empty
	 * array.
	 */
	public static byte[] readFileContents(File file) throws IOException 
	{
		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int available = fis.available();

			while (available > 0) 
			{
				byte[] availableBytes = new byte[available];
				int bytesRead = fis.read(availableBytes);
				baos.write(availableBytes, 0, bytesRead);
				available = fis.available();
			}
		} finally {
			fis.close();
		}

		return baos.toByteArray();
	}
    
    /** Makes a copy of source file to destination file, the destination file 
    name can be different. */
    public static void copyFile( String srcName, String destName) throws IOException
    {
        int nReaded;
        byte []buff;
        FileInputStream fi = null;
        FileOutputStream fo = null;
		//make last modified time exactly match.
		long lastMT = new File( srcName).lastModified();

        try // To force the files closing.
        {
            // Opened inside the try so that whichever stream was opened gets closed in finally;
            // the destination is created or truncated.
            fi = new FileInputStream( srcName);
            fo = new FileOutputStream( destName);
            
            buff = new byte[4096];
            while(true)
            {
                // Copies 4 KB blocks until read returns -1 at the end of the source.
                nReaded = fi.read(buff);
                if(nReaded < 0)
                    break;
                fo.write(buff, 0, nReaded);                
            }
            // Closed here, and set to null so the finally block skips it, so the timestamp set
            // next is applied after all writes are done.
            fo.close();
            fo = null;
			
			//make last modified time exactly match.
			new File( destName).setLastModified( lastMT);
        }
        finally
        {
            // Close errors are swallowed so they cannot replace an exception thrown by the copy
            // itself.
            if(fi != null)
            {
                try
                {
                    fi.close();
                }
                catch(Exception eclose) {}
            }
            if(fo != null)
            {
                try
                {
                    fo.close();
                }
                catch(Exception eclose) {}
            }
        }
    }
	
	/** 
	Copy a directory to another. */
	public static void copyDirectory( String srcName, String destName) 
		throws IOException
	{
		// Files are copied with copyFile, so their timestamps carry over; existing destination
		// files are overwritten, and files present only in the destination are left alone.
		File srcDir = new File( srcName);
		
		if( !srcDir.isDirectory())
			throw new IOException( 
				"Source file: " + srcName + " is not a directory");
		
		File destDir = new File( destName);

		// mkdirs also creates any missing parents of the destination.
		if( ! destDir.exists())
			if( ! destDir.mkdirs())
				throw new IOException( 
				    "Can't create destination directory:" + destName);
		
		// listFiles returns null when the directory cannot be read, and then nothing is copied.
		File [] srcFiles = srcDir.listFiles(); 

        if( srcFiles != null)
        {
            for(int i=0; i<srcFiles.length; i++)
            {
				String destFileName = new StringBuffer()
					   		 .append( destName)
					   		 .append( File.separatorChar)
					   		 .append( srcFiles[i].getName()).toString(); 
				
			    if( srcFiles[i].isDirectory())
				{
		    		// The recursive call creates each subdirectory before copying its contents.
		    		copyDirectory( srcFiles[i].toString(), destFileName);
				}
				else
				{
					copyFile( srcFiles[i].toString(), destFileName);
				}
            }
        }
	}
	
    /**
     * Overwrites in place, without truncating, the destination bytes starting at dstFrom with
     * source bytes from srcFrom up to but not including srcTo; the destination is created if
     * missing. With srcFrom 100 and srcTo 5000, the 4900 bytes go as one 4096-byte block and then
     * 804. Every normal return gives true; errors come as exceptions.
     */
    public static boolean copyFile( String srcName, long srcFrom, long srcTo,
        String dstName, long dstFrom) throws IOException
    {
        int size;
        RandomAccessFile fSrc = null;
        RandomAccessFile fDst = null;
        try
        {
            final int BLOCKSIZE = 4096;
            byte buf[] = new byte[BLOCKSIZE];
                   
            fSrc = new RandomAccessFile( srcName, "r");
            fDst = new RandomAccessFile( dstName, "rw");
          
            fSrc.seek( srcFrom);
            
            fDst.seek( dstFrom);
            
            // When srcTo is not greater than srcFrom nothing is copied, but the destination file
            // has still been created.
            long len = srcTo - srcFrom; 
            while( len > 0)
            {
                if( len > BLOCKSIZE)
                    size = BLOCKSIZE;
                else
                    size = (int)len;
                
                // read may return fewer bytes than asked, so len drops by the real count; -1 means
                // the source ended before srcTo, and copying stops there.
                size = fSrc.read( buf, 0, size);
                
                if(size < 0)
                    break;
                fDst.write( buf, 0, size);
                len -= size;
            }
        }
        finally
        {
        	try
            {
                if(fSrc != null)
                    fSrc.close();
                if(fDst != null)
                    fDst.close();
            }
            catch( IOException ioe)
            {	
                // Close errors are rethrown to the caller.
                throw ioe;
            }
        }
        
        return true;
    }
    
    /**
     * Copies a byte range into a destination that may exist only as its companion archive, writing
     * at the same offsets it was read from. lFrom 4096 and lTo 8192 rewrite destination bytes 4096
     * to 8191.
     */
    public static void copyFile( String sSrcFileName, long lFrom, long lTo, 
        String sDstFileName) 
            throws FileNotFoundException, IOException
    {
        if( hasZipFile( sDstFileName))
        {
        	// Source and target names are the same here, so dst.zip is expanded from offset 0 back
        	// into dst before the range is written over it.
        	unzipFile( sDstFileName, 0, sDstFileName);
			File f = new File( new StringBuffer()
					             .append( sDstFileName)
					             .append( FileUtil.ZIP)
					             .toString());
			// The companion is removed so the plain file becomes the only copy; the result of
			// delete is not checked.
			f.delete();
        }
        FileUtil.copyFile( sSrcFileName, lFrom, lTo, sDstFileName, lFrom);
    }
    
    /** Copies lCount bytes from input to out, padding with zeros once the
    input is exhausted. */
    private static void writeFully( InputStream input, 
            long lCount, OutputStream out, int nBufferSize, byte[] data) 
            	throws IOException
    {
        // Writes exactly lCount bytes, reading at most nBufferSize at a time into data, which must
        // hold at least nBufferSize bytes. With lCount 10000, buffer 4096 and 5000 input bytes,
        // the 5000 bytes are copied and then zero blocks of 4096 and 904 follow.
        if( lCount <= 0)
            return;
        
        long lReserved = lCount;
        int nShouldRead = 0;
        
        do
        {
            if( lReserved >= nBufferSize)
            {
                nShouldRead = nBufferSize;
            }
            else
            {
                nShouldRead = (int)lReserved;
            }
            int nReaded = input.read( data, 0, nShouldRead);
            // A short read only lowers the remaining count by the bytes that arrived.
            if( nReaded != -1)
            {
                out.write( data, 0, nReaded);
                lReserved -= nReaded;
            }
            else
            {
                // Cleared on each pass because the buffer still holds bytes from earlier reads.
                Arrays.fill( data, (byte)0);
                out.write( data, 0, nShouldRead);
                lReserved -= nShouldRead; 
            }
        }while( lReserved != 0);
    }
    
    /** Writes lCount zero bytes to out. */
    private static void writeFully( long lCount, OutputStream out, 
            	int nBufferSize, byte[] data) throws IOException
    {
        // The buffer is zeroed once and then written in chunks; lCount 9000 with buffer 4096
        // writes 4096, 4096 and 808 zero bytes.
        if( lCount <= 0)
            return;
        
        Arrays.fill( data, (byte)0);
        
        long lReserved = lCount;
        int nShouldWrite = 0;
        
        do
        {
            if( lReserved >= nBufferSize)
            {
                nShouldWrite = nBufferSize;
            }
            else
            {
                nShouldWrite = (int)lReserved;
            }
            out.write( data, 0, nShouldWrite);
            lReserved -= nShouldWrite;
        }while( lReserved != 0);    
    }
        
    /**
     * Builds dst.zip with one entry holding the first lStart bytes of the existing dst (zeros
     * where dst is missing or shorter), followed by the source from lStart to its end, and then
     * deletes the plain dst. With lStart 4096 the entry is dst bytes 0 to 4095 plus source bytes
     * 4096 onward.
     */
    public static void zipFile( String sSrcFileName, long lStart, 
        String sDstFileName) 
        	throws FileNotFoundException, IOException
    {
        final int nBufferSize = 4096;  
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        BufferedInputStream bis = null;             
        
        File fDstFile = null;
        // An existing companion is first expanded into the plain dst so that the prefix is read
        // from its latest content before the archive is overwritten.
        if( hasZipFile( sDstFileName))
        {
        	unzipFile( sDstFileName, 0, sDstFileName);
        }
        IOException ioe = null;
        try
        {
        	dest = new FileOutputStream( new StringBuffer()
				            		.append( sDstFileName)
				            		.append( FileUtil.ZIP)
				            		.toString());    
	        out = new ZipOutputStream( new BufferedOutputStream( dest));
	        // The entry takes the full destination path as its name; the unzipFile variants read
	        // the first entry whatever its name.
	        ZipEntry entry = new ZipEntry( sDstFileName);  
	        out.putNextEntry( entry);
	        bis = new BufferedInputStream( new FileInputStream( sSrcFileName), 
	            nBufferSize);
	        // Positions the source at lStart so only the tail after the prefix comes from it.
	        bis.skip( lStart);
	        
	        int nByte;
	        
	        byte data[] = new byte[nBufferSize];
	        
	        fDstFile = new File( sDstFileName);
	        // With lStart 0 nothing from the existing dst is kept.
	        if( lStart > 0)
	        {    
	            if( fDstFile.exists())
	            {
		            FileInputStream normalFile = new FileInputStream( fDstFile);
		            try
		            {
		                // If dst is shorter than lStart, writeFully pads the rest of the prefix
		                // with zeros.
		                writeFully( normalFile, lStart,  out, nBufferSize, data);
		            }
		            finally
		            {
		                normalFile.close();
		            }
	            }
	            else
	            {
	                writeFully( lStart, out,  nBufferSize, data);
	            }
	        }
	           
	        while ((nByte = bis.read( data)) != -1) 
	        {
	            out.write( data, 0, nByte);
	        }
        }
        catch( IOException ioe1)
        {
        	// The error is held so the cleanup below runs first; it is rethrown afterwards.
        	ioe = ioe1;
        }
        finally
        {
        	try
            {
                if(bis != null)
                    bis.close();
                if(out != null)
                    out.close();
                if(dest != null)
                    dest.close();
            }
            catch(Exception eclose)
            {
            	// Closing writes the archive's directory, so a failure there fails the zip too.
            	if( ioe == null && eclose instanceof IOException)
            		ioe = (IOException)eclose;
            }
        }
        // On failure the partial companion is deleted so hasZipFile does not report it, and the
        // plain dst is left in place.
        if( ioe != null)
        {
        	try
        	{
        		if( hasZipFile( sDstFileName))
        		{
	        		File f = new File( new StringBuffer()
	        						  .append( sDstFileName)
	        						  .append( FileUtil.ZIP)
	        						  .toString());
	        		f.delete();
        		}
        	}
        	catch( Exception e){}
        	
        	throw ioe;
        }
        
        // Only after success is the plain file removed, leaving the companion as the sole copy.
        if( fDstFile != null)
        {
        	fDstFile.delete();
        }
    }
 
    /**
     * Writes exactly lLen bytes into dst from the first entry of src.zip, padding with zeros when
     * the entry is shorter. An entry of 5000 bytes with lLen 8192 gives 5000 data bytes and 3192
     * zeros.
     */
    public static void unzipFile( String sSrcFileName, 
    		String sDstFileName, long lLen) 
    			throws FileNotFoundException, IOException 
    {
        final int nBufferSize = 4096;
        FileOutputStream dest = null;
        BufferedInputStream bis = null;             
        ZipFile zipFile = null;
        IOException ioe = null;
        byte data[] = null;
        try
        {
	        zipFile = new ZipFile( new StringBuffer()
				            		.append( sSrcFileName)
				            		.append( FileUtil.ZIP)
				            		.toString()); 
	
	        // Only the first entry is read; any others are ignored.
	        Enumeration e = zipFile.entries();
	        ZipEntry entry = null;
	        if( e.hasMoreElements())
	        {
	        	entry = (ZipEntry)e.nextElement();
	        }
	       
	        bis = new BufferedInputStream( zipFile.getInputStream( entry));
	        dest = new FileOutputStream( sDstFileName); 
	        data = new byte[nBufferSize];
	
	        writeFully( bis, lLen,  dest, nBufferSize, data);
        }
        catch( IOException e)
        {
        	// The failure is logged and kept so the fallback below can decide whether to rethrow
        	// it.
        	ioe = e;
        	logger.warn( e);
        }
        finally
        {
        	try
            {
                if(bis != null)
                    bis.close();
                if( dest != null)
                	dest.close();
                if( zipFile != null)
                	zipFile.close();
            }
            catch(Exception eclose) {}
        }
        if( ioe != null)
        {
        	// Fall back to copying the uncompressed source file.
        	File f = new File( sSrcFileName);
        	// With neither a readable companion nor a plain source file, the archive error
        	// propagates.
        	if( ! f.exists())
        	{
        		throw ioe;
        	}
        	bis = null;
        	dest = null;
        	RandomAccessFile rafDest = null;
            if( data == null)
            {
                data = new byte[nBufferSize];
            }
            try
            {
            	bis = new BufferedInputStream( new FileInputStream( f));
            	// Writing through the descriptor of a file opened in "rw" mode starts at offset 0
            	// without truncating, so an existing dst keeps any bytes beyond lLen.
            	rafDest = new RandomAccessFile( sDstFileName, "rw");
            	dest = new FileOutputStream( rafDest.getFD());
            	
	            writeFully( bis, 
	                lLen,  dest, nBufferSize, data);
            }
            finally
            {
            	try
            	{
            		if( bis != null)
            			bis.close();
            		if( dest != null)
            			dest.close();
            		if( rafDest != null)
            			rafDest.close();
            	}
            	catch( Exception e){}
            }
        	// The companion is deleted after the fallback copy, so only the plain files remain.
        	f = new File( new StringBuffer()
	                  .append( sSrcFileName)
	                  .append( FileUtil.ZIP)
	                  .toString()); 
        	if( f.exists())
        	{
        		f.delete();
        	}
        }
    }    

	/**
	 * Tests only that name plus ".zip" exists, not that it is a readable archive.
	 */
	public static boolean hasZipFile( String sFileName)
	{
        File f = null;
        f = new File( new StringBuffer()
                  .append( sFileName)
                  .append( FileUtil.ZIP)
                  .toString());
        return f.exists();        
	}
    
    /**
     * Expands the first entry from offset lStart to its end into dst at the same offset. Bytes
     * before lStart and any tail past the entry's length are left as they were, since the file is
     * neither truncated nor rewritten there. Errors propagate once the finally block has closed
     * everything.
     */
    public static void unzipFile( String sSrcFileName, long lStart, 
        String sDstFileName) throws     FileNotFoundException, IOException 
    {
        final int nBufferSize = 4096;
        BufferedInputStream bis = null; 
        RandomAccessFile out = null;
        ZipFile zipFile = null;
        try
        {
        	zipFile = new ZipFile( new StringBuffer()
		              .append( sSrcFileName)
		              .append( FileUtil.ZIP)
		              .toString());
	   
	        Enumeration e = zipFile.entries();
	        ZipEntry entry = null;
	        if( e.hasMoreElements())
	        {
	        	entry = (ZipEntry)e.nextElement();
	        }
	        bis = new BufferedInputStream( zipFile.getInputStream( entry));    
	        // skip runs on the decompressed stream, so lStart counts uncompressed bytes.
	        bis.skip( lStart);
	        
	        out = new RandomAccessFile( sDstFileName, "rw");
	        
	        // Seeking past the end is allowed; the file grows when the write lands there.
	        out.seek( lStart);   
	         
	        int nReaded;
	        byte data[] = new byte[nBufferSize];
	        while( (nReaded = bis.read( data)) != -1)
	        {
	            out.write( data, 0, nReaded);
	        }            
        }
        finally
        {
        	try
            {
                if(out != null)
                    out.close();
                if( bis != null)
                	bis.close();
                if( zipFile != null)
                	zipFile.close();
            }
            catch(Exception eclose) {}
        }
    }

	/**
	 * Moves the file to name.ext and copies it back, so the original name keeps the same bytes and
	 * timestamp while the backup holds the original file. A null or empty name does nothing.
	 */
	public static void backupFile( String sSrcFileName, String tmpExt) 
			throws IOException
	{
		if( sSrcFileName == null || sSrcFileName.equalsIgnoreCase( ""))
		{
			return;
		}
		
		String sBakFileName =  new StringBuffer()
		.append( sSrcFileName)
		.append( ".")
		.append( tmpExt)
		.toString();
		
		File srcFile = new File( sSrcFileName);
		File bakFile = new File( sBakFileName);
		
		// Any stale backup is removed first so the rename below has a free target.
		if( bakFile.exists())
			if( ! bakFile.delete())
				throw new IOException( "Cannot remove old backup file.");
		
		// A missing source is not an error; no backup exists after the call.
		if( srcFile.exists())
		{
			
			// A failed rename is reported as an IOException; by then only the old backup has been
			// removed.
			if( ! srcFile.renameTo( bakFile))
				throw new IOException( 
						"Some files are used by other processes.");

			try
			{
				FileUtil.copyFile( sBakFileName, sSrcFileName);
			}
			catch( IOException e)
			{
				// If copying back fails, the partial copy is deleted and the backup renamed back,
				// returning the original file to its name before the error is rethrown.
				srcFile = new File( sSrcFileName);
				bakFile = new File( sBakFileName);
				if( srcFile.exists())
					srcFile.delete();
				bakFile.renameTo( srcFile);
				throw e;
			}
		}
    }

    /**
     * Deletes the current file, then moves the backup into its place. When no backup exists, the
     * file is still deleted and nothing replaces it.
     */
    public static void restoreFile( String sSrcFileName, String tmpExt) 
    		throws IOException
    {
        if( sSrcFileName == null || sSrcFileName.equalsIgnoreCase( ""))
        {
            return;
        }
        
        String sBakFileName = new StringBuffer()
                .append( sSrcFileName)
                .append( ".")
                .append( tmpExt)
                .toString();   
        
        File srcFile = new File( sSrcFileName);
        File bakFile = new File( sBakFileName);
        
        // Which message is thrown when the file cannot be deleted depends only on whether a backup
        // exists.
        if( srcFile.exists())
            if( ! srcFile.delete())
            	if( bakFile.exists())
            		throw new IOException( 
            				new StringBuffer()
            					.append( "Cannot delete the broken file ")
            					.append( sSrcFileName)
            					.append( ", please restore it manually from ")
            					.append( sBakFileName)
            					.toString());
            	else
            		throw new IOException(
            				new StringBuffer()
            					.append( "Cannot delete the broken file ")
            					.append( sSrcFileName)
            					.append( ", please delete it manually.")
            					.toString());
        
        if( bakFile.exists())
        {
            // The rename is tried first; when it succeeds the backup is already gone.
            if( ! bakFile.renameTo( srcFile))
            {
                try
                {
                    FileUtil.copyFile( 
                            sBakFileName, sSrcFileName);
                }
                catch( IOException e)
                {
                	throw new IOException( 
		        			new StringBuffer()
		        			.append( "Cannot restore ")
		        			.append( sSrcFileName)
		        			.append( " from ")
		        			.append( sBakFileName)
		        			.append( ", please restore it manually.")
		        			.toString());
                }
                // The backup is deleted only after the copy has succeeded.
                bakFile.delete();
            }
        }
    }


    /**
     * Deletes name.ext if present and ignores the result; it must get the same extension that
     * backupFile used.
     */
    public static void clearBackupFile( String sSrcFileName, 
        String tmpExt)
    {
        if( sSrcFileName == null || sSrcFileName.equalsIgnoreCase( ""))
        {
            return;
        }
        
        String sBakFileName = new StringBuffer()
                .append( sSrcFileName)
                .append( ".")
                .append( tmpExt)
                .toString();  
        
        File bakFile = new File( sBakFileName);
        
        if( bakFile.exists())
            bakFile.delete();
             
    }

    /**
     * Creates every missing directory in the parent part of the path, using the platform
     * separator, so "/a/b/c.zip" creates "/a/b". Existing directories are fine, and the result of
     * mkdirs is ignored. A path with no separator gives lastIndex -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public static void createFileDir(String zipFile) throws IOException
    {
    	int lastIndex = zipFile.lastIndexOf(FILE_SEPARATOR);
    	String fileDirName = zipFile.substring(0, lastIndex);
    	File fileDir = new File(fileDirName);
    	fileDir.mkdirs();
    }

}
