/*
 * Keeps the page files behind index paths open and reads or writes fixed-size pages in them. Open
 * files are cached under a logical path and then a file number, and at most 1500 paths are kept;
 * adding one more closes and drops the files of the oldest-inserted path. readPage and writePage
 * go through getFile, which returns a cached FileInfo or has addNewFile resolve a physical name,
 * open the file and cache it. That name comes from storageMeta's directories for paths it knows,
 * or from the path itself, with a nonzero file number appended as a suffix. Page n sits at byte
 * offset n times the page size, and every public file operation holds the Storage lock.
 */
package org.bellaria.db.index.btree.bufmgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;

/**
 * <p>
 * Description: This class is responsive to hold and manage all index files.
 * </p>
 */
class Storage {

    private static Logger logger = Logger.getLogger(Storage.class);

    public static final int MAX_FILESIZE_IN_PAGE = 524287;

    /**
     * Bound on distinct logical paths in the cache, not on individual files; one path may hold
     * many file numbers.
     */
    private static final short _MAX_OPEN_FILES = 1500;

    /**
     * Two-level cache, logical path to a map of file number to FileInfo.
     */
    private FileInfoMap _fileInfoList = new FileInfoMap();

    private StorageMeta storageMeta = new StorageMeta();

    /**
     * Page size in bytes for every PagedFile; page n starts at byte n times this value.
     */
    private final int _PAGE_SIZE;

    /**
     * Physical file names that curDirHasFile reports as present even when nothing exists on disk
     * under that name.
     */
    private LinkedList virtualFiles = new LinkedList();

    // inner class to help hold and manage multiple FileInfo objects.
    private class FileInfoMap {
        /**
         * The map keeps insertion order and get does not reorder it, so the eldest entry is the
         * path inserted first, however recently it was used.
         */
        LinkedHashMap _infoMap = new LinkedHashMap() {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // With 1500 paths cached, putting a 1501st makes the size 1501, so the
                // first-inserted path's files are closed and its entry removed; at 1500 nothing is
                // evicted.
                if ( size() > _MAX_OPEN_FILES ) {
                    logger.debug( "Begin to kick off opened files." );
                    Map files = (Map) eldest.getValue();
                    // closeAll logs close failures instead of throwing, so an eviction never fails
                    // the put that caused it.
                    closeAll( files );
                    logger.debug( "End of kicking off opened files." );
                    return true;
                }
                else {
                    return false;
                }
            }
        };

        FileInfoMap() {
        }

        boolean containsKey( Object key1 ) {
            assert key1 != null;
            return _infoMap.containsKey( key1 );
        }

        /**
         * True only when the path is cached and its inner map also holds this file number.
         */
        boolean containsKey( Object key1, int key2 ) {
            assert key1 != null;
            if ( !_infoMap.containsKey( key1 ) ) {
                return false;
            }
            Map files = (Map) _infoMap.get( key1 );
            if ( files.containsKey( new Integer( key2 ) ) ) {
                return true;
            }
            return false;
        }

        Map get( Object key1 ) {
            assert key1 != null;
            return (Map) _infoMap.get( key1 );
        }

        Object get( Object key1, int key2 ) {
            assert key1 != null;
            Map files = (Map) _infoMap.get( key1 );
            if ( files == null ) {
                return null;
            }
            return files.get( new Integer( key2 ) );
        }

        /**
         * Only the first file number of a path adds an entry to _infoMap, so only that put can
         * trigger an eviction. A replaced FileInfo is returned but not closed here.
         */
        Object put( Object key1, int key2, Object value ) {
            assert key1 != null;
            Map files = (Map) _infoMap.get( key1 );
            Object oldValue = null;
            if ( files == null ) {
                files = new HashMap();
                files.put( new Integer( key2 ), value );
                _infoMap.put( key1, files );
            }
            else {
                oldValue = files.put( new Integer( key2 ), value );
            }
            return oldValue;
        }

        Map remove( Object key1 ) {
            assert key1 != null;
            return (Map) _infoMap.remove( key1 );
        }

        Set keySet() {
            return _infoMap.keySet();
        }

        Collection values() {
            return _infoMap.values();
        }
    }

    /**
     * Close errors are logged and the loop goes on to the next file. Entries stay in the map, so
     * callers remove the outer entry themselves.
     */
    synchronized void closeAll( Map files ) {
        Iterator it = files.keySet().iterator();
        while ( it.hasNext() ) {
            Integer fileno = (Integer) it.next();
            FileInfo fileInfo = (FileInfo) files.get( fileno );
            logger.debug( "close file " + fileInfo.getFilePath() );
            try {
                fileInfo.close();
            }
            catch ( BellaRiaException e ) {
                logger.error( e );
            }
        }
    }

    Storage( int pageSize ) {
        _PAGE_SIZE = pageSize;
    }

    synchronized void extendCollectionDir( int id, String primaryDir, String extendedDir )
            throws BellaRiaException {
    }

    /**
     * Open the file which may not been opened before.
     * 
     * @param file
     *            File
     * @throws BellaRiaException
     */
    synchronized void open( File file ) throws BellaRiaException {
        assert file != null;

        // The absolute path is the cache key; a path already cached returns without any reopening.
        String filePath = file.getAbsolutePath();
        if ( _fileInfoList.containsKey( filePath ) ) {
            return; // ignore the duplicate call.
        }

        // File number 0 resolves to a physical name with no numeric suffix.
        addNewFile( filePath, 0 );
    }

    /**
     * This method close all files associated with the file path.
     * 
     * @param filePath
     *            String
     */
    synchronized void close( String filePath ) {
        assert filePath != null;
        logger.debug( "storage.close filepath=" + filePath );
        // The entry is removed before closing, so no cached handle points at a closed file; a
        // later read or write on the path reopens it through getFile.
        Map files = _fileInfoList.remove( filePath );
        if ( files != null ) {
            closeAll( files );
        }
    }

    /**
     * Read a page from the file, according to the filePath and PageNumber.
     * 
     * @param filePath
     *            String
     * @param pageIndex
     *            PageNumber
     * @param page
     *            byte[]
     * @return boolean if the read operation was success
     * @throws BellaRiaException
     */
    synchronized boolean readPage( String filePath, PageNumber pageIndex, byte[] page ) throws BellaRiaException {
        assert filePath != null;
        assert pageIndex != null;

        // Reads and writes hold the Storage lock, so no close or eviction of the path closes the
        // file between getFile and the I/O. Each PagedFile serializes its own seek and I/O.
        FileInfo fo = getFile( filePath, pageIndex.getFileNumber() );
        if ( fo == null ) {
            return false;
        }
        // Returns false when the page starts at or past the end of the file; with 4096-byte pages,
        // page 3 needs a length above 12288.
        return fo.readPage( pageIndex.getPageInFile(), page );
    }

    /**
     * Write a page from the page buffer to the file, according to the filePath
     * and PageNumber.
     * 
     * @param filePath
     *            String
     * @param pageIndex
     *            PageNumber
     * @param data
     *            byte[]
     * @throws BellaRiaException
     */
    synchronized void writePage( String filePath, PageNumber pageIndex, byte[] data ) throws BellaRiaException {
        assert filePath != null;
        assert pageIndex != null;

        // An uncached file is opened, and created if missing, before the write, so a write can
        // create a new page file.
        FileInfo fo = getFile( filePath, pageIndex.getFileNumber() );
        if ( fo != null ) {
            fo.writePage( pageIndex.getPageInFile(), data );
        }
    }

    /**
     * Sync all file information for cached files.
     */
    synchronized void sync() throws BellaRiaException {
        // As in closeAll, a sync failure is logged and the other files are still synced; the
        // first failure is thrown at the end.
        BellaRiaException failed = null;
        // Visits every cached path and every file number under it.
        Collection lists = _fileInfoList.values();
        Iterator itList = lists.iterator();
        while ( itList.hasNext() ) {
            Map filesMap = (Map) itList.next();
            Collection files = filesMap.values();
            Iterator itFiles = files.iterator();
            while ( itFiles.hasNext() ) {
                FileInfo fileInfo = (FileInfo) itFiles.next();
                logger.debug( "sync file " + fileInfo.getFilePath() );
                try {
                    fileInfo.sync();
                }
                catch ( BellaRiaException e ) {
                    logger.error( e );
                    if ( failed == null ) {
                        failed = e;
                    }
                }
            }
        }
        if ( failed != null ) {
            throw failed;
        }
    }

    /**
     * Inner class FileInfo. It is used to manage opened file(s).
     */
    class FileInfo {

        /**
         * Wraps one RandomAccessFile opened in read-write mode; its methods lock on the PagedFile
         * itself.
         */
        class PagedFile {

            private RandomAccessFile _file;

            private int _pageSize;

            PagedFile( int pgsize ) {
                _pageSize = pgsize;
            }

            void open( File file ) throws BellaRiaException {
                try {
                    // Mode "rw" creates a missing file, so a FileNotFoundException here comes from
                    // a case such as a missing parent directory.
                    this._file = new RandomAccessFile( file, "rw" );
                }
                catch ( FileNotFoundException fnfe ) {
                    try {
                        String dir = file.getAbsolutePath();
                        // Cutting the absolute path at its last separator gives the parent
                        // directory, which is created before opening again.
                        dir = dir.substring( 0, dir.lastIndexOf( File.separator ) );
                        new File( dir ).mkdirs();
                        this._file = new RandomAccessFile( file, "rw" );
                        // Once the file has been created after making its directories, its
                        // absolute path is dropped from the virtual file list.
                        virtualFiles.remove( file.getAbsolutePath() );
                    }
                    catch ( Exception e ) {
                        // A failed retry is reported as error 110010; other I/O failures use
                        // 110013.
                        String details = "Open for file " + file.getName() + " failed. "
                                + e.toString() + ".";
                        throw new BellaRiaException( 110010, details );
                    }
                }
                catch ( IOException ioe ) {
                    String details = "Open for file " + file.getName() + " failed. "
                            + ioe.toString() + ".";
                    throw new BellaRiaException( 110013, details );
                }
            }

            synchronized void close() throws BellaRiaException {
                try {
                    this._file.close();
                }
                catch ( IOException ioe ) {
                    String details = "Close for the page file failed. " + ioe.toString() + ".";
                    throw new BellaRiaException( 110013, details );
                }
            }

            /**
             * Forces the file's written data down to the storage device through its descriptor.
             */
            synchronized void sync() throws BellaRiaException {
                try {
                    this._file.getFD().sync();
                }
                catch ( IOException ioe ) {
                    String details = "Sync file to disk failed." + ioe.toString() + ".";
                    throw new BellaRiaException( 110013, details );
                }
            }

            synchronized boolean readPage( int pageIndex, byte[] page ) throws BellaRiaException {
                try {
                    // The long cast keeps the offset from overflowing: page 600000 with 8192-byte
                    // pages is 4,915,200,000 bytes, past the int range.
                    if ( this._file.length() <= (long) pageIndex * this._pageSize ) {
                        return false;
                    }
                    this._file.seek( (long) pageIndex * this._pageSize );

                    this._file.read( page );
                    return true;
                }
                catch ( IOException e ) {
                    String details = "The operation read page failed for page index " + pageIndex
                            + ". " + e.toString() + ".";
                    throw new BellaRiaException( 110013, details );
                }
            }

            synchronized void writePage( int pageIndex, byte[] data ) throws BellaRiaException {

                // Data shorter than a page is accepted and only those bytes are written, leaving
                // the rest of the page on disk as it was; longer data fails with 110002.
                if ( data.length > this._pageSize ) {
                    String details = "Data length is less than page size.";
                    throw new BellaRiaException( 110002, details );
                }

                try {
                    // Seeking past the end and writing extends the file, so pages may be written
                    // out of order.
                    this._file.seek( (long) pageIndex * this._pageSize );
                    this._file.write( data );
                }
                catch ( IOException ioe ) {
                    String details = "The operation write page failed for page index " + pageIndex
                            + ". " + ioe.toString() + ".";
                    throw new BellaRiaException( 110013, details );
                }

            }
        }

        /**
         * Physical file name, which includes any file number suffix, not the logical cache key.
         */
        private String _filePath;
        private int _fileNumber;

        private PagedFile _file;

        public FileInfo( String filePath, int fileNumber ) {
            _filePath = filePath;
            _fileNumber = fileNumber;
            // Every FileInfo uses the Storage-wide page size.
            _file = new PagedFile( _PAGE_SIZE );
        }

        void open() throws BellaRiaException {
            _file.open( new File( _filePath ) );
        }

        void close() throws BellaRiaException {
            _file.close();
        }

        void sync() throws BellaRiaException {
            _file.sync();
        }

        int getFileNumber() {
            return _fileNumber;
        }

        String getFilePath() {
            return _filePath;
        }

        boolean readPage( int pageNumber, byte[] page ) throws BellaRiaException {
            return _file.readPage( pageNumber, page );
        }

        void writePage( int pageNumber, byte[] data ) throws BellaRiaException {
            _file.writePage( pageNumber, data );
        }

    }

    // composes the physical file name for fname and fileno, opens it and caches it.
    private synchronized FileInfo addNewFile( String fname, int fileno ) throws BellaRiaException {
        String fileName = null;
        boolean fileExists = false;
        // A non-null collection id means storageMeta knows the path and supplies its candidate
        // directories.
        if ( storageMeta.getCollectionID( fname ) != null ) {
            Iterator possibleFiles = storageMeta.getAllFileNames( fname );
            // Candidates are tried in iterator order and the first existing file wins. For file
            // number 2 each candidate gets the suffix "2"; for 0 it is used unchanged.
            while ( possibleFiles.hasNext() ) {
                fileName = (String) possibleFiles.next();
                if ( fileno > 0 ) {
                    fileName += fileno;
                }
                File f = new File( fileName );
                if ( f.exists() ) {
                    fileExists = true;
                    break;
                }
            }
            // no existing file found: use the current directory.
            if ( !fileExists ) {
                // When no candidate exists, the name in the current directory is used and the open
                // below creates the file there.
                fileName = storageMeta.getCurrentFileName( fname );
                if ( fileno > 0 ) {
                    fileName += fileno;
                }
            }
        }
        else {
            // A path unknown to storageMeta is used as the physical name directly.
            fileName = fname;
            if ( fileno > 0 ) {
                fileName += fileno;
            }
        }

        FileInfo fo = new FileInfo( fileName, fileno );
        // Opening before caching means a failed open leaves nothing in the cache.
        fo.open();
        // Cached under the logical fname, so later lookups with the same path and number find it
        // whatever physical name was chosen.
        _fileInfoList.put( fname, fileno, fo );
        return fo;
    }

    private synchronized FileInfo getFile( String filePath, int fileNumber ) throws BellaRiaException {
        FileInfo fi = (FileInfo) _fileInfoList.get( filePath, fileNumber );
        if ( fi != null ) {
            return fi;
        }
        return addNewFile( filePath, fileNumber );
    }

    // check for not create unused files.
    public synchronized boolean curDirHasFile( String filePath, int fileno ) {
        boolean fileExists = false;
        // Composes the current-directory name the same way addNewFile does for a new file.
        String fileName = storageMeta.getCurrentFileName( filePath );

        if ( fileno > 0 ) {
            fileName += fileno;
        }

        if ( virtualFiles.contains( fileName ) ) // registered as a virtual file
            return true;

        // already opened under this name
        FileInfo fi = (FileInfo) _fileInfoList.get( filePath, fileno );
        // A cached file counts only if it was opened under the current-directory name; one found
        // in another directory does not.
        if ( fi != null && fi.getFilePath().equals( fileName ) )
            return true;

        // Otherwise the answer depends only on whether the file exists on disk now.
        File f = new File( fileName );
        if ( f.exists() ) {
            fileExists = true;
        }
        return fileExists;
    }

    // check for not create unused files.
    public synchronized void addVirtualFile( String filePath, int fileno ) {
        // Uses the same current-directory name that curDirHasFile checks, so a registered name
        // makes that check return true.
        String fileName = storageMeta.getCurrentFileName( filePath );
        if ( fileno > 0 ) {
            fileName += fileno;
        }
        if ( virtualFiles.contains( fileName ) ) { // already registered
            return;
        }
        virtualFiles.add( fileName );
    }

    /**
     * Delegates to storageMeta without taking the Storage lock.
     */
    public void addExtendedDir( int collectionID, String extendedDir ) throws BellaRiaException {
        storageMeta.addExtendedDirectory( collectionID, extendedDir );
    }

    public String listCollectionDirs( int collectionID ) throws BellaRiaException {
        return storageMeta.listCollectionDir( collectionID );
    }

    public Iterator listColDirs( int collectionID ) throws BellaRiaException {
        return storageMeta.listColDirs( collectionID );
    }

    public Iterator removeExtendedColDirs( int collectionID ) throws BellaRiaException {
        return storageMeta.removeExtendedColDirs( collectionID );
    }

    public synchronized CollectionStorage getColStorage(
            int collectionId ) {
        // Runs under the Storage lock and returns whatever storageMeta holds for the id.
        return storageMeta.getColStorage( collectionId );
    }
}
