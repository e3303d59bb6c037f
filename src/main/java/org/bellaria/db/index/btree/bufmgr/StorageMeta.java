/*
 * Keeps, per integer collection id, the directories where that collection's B-tree files live, and
 * maps a file path under the default data directory to its primary, current and extended
 * locations. The constructor loads the XML metadata file into an in-memory map once, and lookups
 * read only that map. Each method that adds or removes directories changes the map and then
 * rewrites the whole file. A file belongs to a collection when its path is the default directory
 * followed by a numeric id folder and a file name; unknown collections fall back to the default
 * directory. Public methods are synchronized on the instance, and the private writer is called
 * only from them.
 */
package org.bellaria.db.index.btree.bufmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.bellaria.db.DbEnvironment;
import org.bellaria.db.exception.BellaRiaException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <p> Manages a mapping of collection ID to a list of directories. The 
 * list is used to maintain
 * <li> references to the primary directory
 * <li> references to all extended directories of the collection.
 * 
 * <p> The reference to a collection ID and all related directories are aggregated
 * in a StorageMeta as <CollectionStorage>. CollectionStorage holds the
 * primary directory, the current directory and a list of extended directories. </p>
 * 
 *  <p> This class provides operations on CollectionStorage datum. 
 *      It manages the storage of CollectionStorage as an XML file. </p>
 */


public class StorageMeta {

    /** path of the XML file holding the collection storage metadata */
    private String storageMetaFile;

    /**
     * Stores the mapping from collection ID to the file storage
     * associated with the collection.
     */
    private HashMap colStorageMap = new HashMap();

    /**
     * default base dir where a new BTree index will be
     * created. Relative file paths are appended to it directly,
     * so this directory must end with a file separator.
     */
    private String defaultPrimaryDir = DbEnvironment.getDataHome();

    private static Logger logger = Logger.getLogger(StorageMeta.class);

    private static final String FILE_NAME = "collection_storage.xml";

    private static final String XML_HEADER = "<?xml version=\"1.0\" ?>";

    private static final String NEW_LINE = "\n";

    private static final String COLLECTIONS = "Collections";

    private static final String COLLECTION = "Collection";

    private static final String COLLECTION_ID = "id";

    private static final String PRIMARY_DIRECTORY = "primaryDir";

    private static final String EXTENDED_DIRECTORY = "ExtendedDirectory";

    private static final String EXTENDED_PATH = "path";

    private static final String CURRENT_DIRECTORY = "currentDir";

    /**
     * Uses the conf folder under the database home for the metadata file and the environment's
     * data home as the default directory, then loads any saved entries.
     */
    public StorageMeta() {
	super();
	storageMetaFile = DbEnvironment.DB_HOME + File.separator + "conf" + File.separator + FILE_NAME;
	readFromDisk();
    }

    /**
     * Same as the default constructor but with a caller-given file and default directory; the
     * directory should end with a separator because paths are built by plain concatenation.
     */
    public StorageMeta(String confFile, String defaultDir) {
	super();
	storageMetaFile = confFile;
	defaultPrimaryDir = defaultDir;
	readFromDisk();
    }

    /**
     * Fills colStorageMap from the file, leaving it empty when the file is missing, empty or
     * cannot be parsed.
     */
    private synchronized void readFromDisk() {
	Document doc = getDocument();
	if (doc == null) {
	    return;
	}

	NodeList nodeList = doc.getElementsByTagName(COLLECTION);
	if (nodeList.getLength() == 0) {
	    return;
	}

	for (int i = 0; i < nodeList.getLength(); i++) {
	    String collectionID = null;
	    String primaryDir = null;
	    LinkedList extendedDirs = new LinkedList();
	    String currentDir = null;

	    Node node = nodeList.item(i);

	    // Each Collection element is read for its id, primaryDir and currentDir attributes; all
	    // three are expected to be present.
	    collectionID = node.getAttributes().getNamedItem(COLLECTION_ID).getNodeValue();

	    primaryDir = node.getAttributes().getNamedItem(PRIMARY_DIRECTORY).getNodeValue();

	    currentDir = node.getAttributes().getNamedItem(CURRENT_DIRECTORY).getNodeValue();

	    NodeList childNodes = node.getChildNodes();

	    for (int j = 0; j < childNodes.getLength(); j++) {
		Node childNode = childNodes.item(j);
		// Whitespace text between tags is skipped; every element child, whatever its tag, counts
		// as an extended directory and keeps its document order.
		if (childNode.getNodeType() == Node.ELEMENT_NODE) {
		    String extendedPath = childNode.getAttributes().getNamedItem(EXTENDED_PATH).getNodeValue();

		    extendedDirs.addLast(extendedPath);
		}
	    }

	    CollectionStorage colStorage = new CollectionStorage(primaryDir,
		    extendedDirs,
		    currentDir);
	    // The id text becomes an Integer key, so it must be a decimal number; a repeated id
	    // replaces the earlier entry.
	    colStorageMap.put(new Integer(collectionID),
		    colStorage);
	}
    }

    /**
     * Serializes the whole map as a Collections document and overwrites the file; callers change
     * the map first, so if writing fails the in-memory state keeps the change while the file does
     * not.
     */
    private void writeToDisk()
	    throws BellaRiaException {
	StringBuffer buff = new StringBuffer(XML_HEADER);
	buff.append(NEW_LINE);

	Iterator entries = colStorageMap.entrySet().iterator();
	buff.append("<").append(COLLECTIONS).append(">").append(NEW_LINE);

	// Collections come out in HashMap iteration order, which need not match the order they were
	// added; reading back does not depend on that order.
	while (entries.hasNext()) {
	    Map.Entry entry = (Map.Entry) entries.next();
	    String collectionID = ((Integer) entry.getKey()).toString();
	    CollectionStorage colStorage = (CollectionStorage) entry.getValue();

	    buff.append("<").append(COLLECTION).append(" ");
	    buff.append(COLLECTION_ID).append("=").append("\"").append(collectionID).append("\"").append(" ");
	    // Directory values are escaped because they go inside double-quoted attributes; the
	    // numeric id needs no escaping.
	    buff.append(PRIMARY_DIRECTORY).append("=").append("\"").append(escapeXml(colStorage.getPrimaryDirectory())).append(
		    "\"").append(" ");
	    buff.append(CURRENT_DIRECTORY).append("=").append("\"").append(escapeXml(colStorage.getCurrentDirectory())).append("\"").append(
		    " ");
	    buff.append(">").append(NEW_LINE);

	    Iterator dires = colStorage.extendedDirs.iterator();
	    while (dires.hasNext()) {
		buff.append("<").append(EXTENDED_DIRECTORY).append(" ");
		buff.append(EXTENDED_PATH).append("=").append("\"").append(escapeXml((String) dires.next())).append("\"").append(" ");
		buff.append("/>").append(NEW_LINE);
	    }

	    buff.append("</").append(COLLECTION).append(">").append(NEW_LINE);
	}

	buff.append("</").append(COLLECTIONS).append(">");

	FileOutputStream fo = null;

	try {
	    fo = new FileOutputStream(storageMetaFile);
	    // use UTF-8 to accept special characters
	    fo.write(buff.toString().getBytes("UTF-8"));
	    fo.flush();

	} catch (UnsupportedEncodingException e) {
	    // A missing UTF-8 encoding is only logged, not thrown; an I/O failure becomes
	    // BellaRiaException 100003 carrying the file name and cause.
	    logger.error(e);
	} catch (IOException ioe) {
	    StringBuffer details = new StringBuffer("The operation saving collection storage metadata into ");
	    details.append(storageMetaFile);
	    details.append(" failed");
	    details.append(". ");
	    details.append(ioe.toString());
	    details.append(".");

	    throw new BellaRiaException(100003,
		    details.toString());
	} finally {
	    if (fo != null) {
		try {
		    fo.close();
		    fo = null;
		} catch (Exception fe) {
		    //  do nothing
		}
	    }
	}
    }

    /** escapes a value for use inside a double-quoted XML attribute */
    private static String escapeXml(String value) {
	if (value == null) {
	    return null;
	}
	// The ampersand is replaced first so the entities added afterwards are not escaped again; for
	// example a&<b becomes a&amp;&lt;b.
	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private boolean fileExists() {
	File f = new File(storageMetaFile);
	// A zero-length file counts as absent, so an empty metadata file yields an empty map instead
	// of a parse attempt.
	if (f.exists() && f.length() != 0) {
	    return true;
	}
	return false;
    }

    private Document getDocument() {
	if (!fileExists()) {
	    return null;
	}

	Document doc = null;
	try {
	    InputSource input = new InputSource(new FileInputStream(storageMetaFile));
	    DOMParser parser = new DOMParser();
	    // do not resolve external entities or DTDs
	    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    // Any parse or I/O failure is logged at info level and leaves doc null, which readFromDisk
	    // treats like a missing file.
	    parser.parse(input);
	    doc = parser.getDocument();
	} catch (Exception e) {
	    StringBuffer details = new StringBuffer("The operation reading collection storage metadata from ");
	    details.append(storageMetaFile);
	    details.append(" failed");
	    details.append(". ");
	    details.append(e.toString());
	    details.append(".");

	    logger.info(details.toString());
	}

	return doc;
    }

    /**
     * With default directory /data/ and separator /, the name /data/7/idx.btr gives id 7 and
     * relative path 7/idx.btr, so the result is the collection's primary directory plus 7/idx.btr,
     * or /data/7/idx.btr when id 7 has no entry.
     */
    public synchronized String getPrimaryDirectory(String fileName) {
	CollectionStorage collectionStorage = null;

	String relativePath = getRelativePath(fileName);

	collectionStorage = (CollectionStorage) colStorageMap.get(getCollectionID(fileName));

	if (collectionStorage == null) {
	    return defaultPrimaryDir + relativePath;
	} else {
	    return collectionStorage.getPrimaryDirectory() + relativePath;
	}
    }

    /**
     * Unlike getPrimaryDirectory, a file with no collection entry is returned unchanged rather
     * than rebuilt from the default directory.
     */
    public synchronized String getCurrentFileName(String fileName) {
	CollectionStorage collectionStorage = null;

	// relative file name: [Collection id]/[file name]
	String relativePath = getRelativePath(fileName);

	collectionStorage = (CollectionStorage) colStorageMap.get(getCollectionID(fileName));

	if (collectionStorage == null) {
	    return fileName;
	} else {
	    return collectionStorage.getCurrentDirectory() + relativePath;
	}
    }

    /**
     * Lists the primary location first, then one path per extended directory in stored order, each
     * with the same relative path appended directly.
     */
    public synchronized Iterator getAllFileNames(String fileName) {
	LinkedList fileList = new LinkedList();
	CollectionStorage collectionStorage = null;

	String relativePath = getRelativePath(fileName);

	collectionStorage = (CollectionStorage) colStorageMap.get(getCollectionID(fileName));

	if (collectionStorage == null) {
	    fileList.add(defaultPrimaryDir + relativePath);
	} else {
	    fileList.add(collectionStorage.getPrimaryDirectory() + relativePath);

	    // get extend directories
	    Iterator extendedFiles = collectionStorage.getExtendedDirectory().iterator();

	    while (extendedFiles.hasNext()) {
		fileList.add((String) extendedFiles.next() + relativePath);
	    }
	}

	return fileList.iterator();
    }

    /**
     * Registers one more directory for the collection, creating an entry with the default primary
     * directory when none exists, then saves the file.
     */
    public synchronized void addExtendedDirectory(int CollectionID,
	    String extendedDir)
	    throws BellaRiaException {
	CollectionStorage collectionStorage = null;

	collectionStorage = (CollectionStorage) colStorageMap.get(new Integer(CollectionID));

	if (collectionStorage == null) {
	    collectionStorage = new CollectionStorage(defaultPrimaryDir);
	    collectionStorage.addExtendedDir(extendedDir);
	    colStorageMap.put(new Integer(CollectionID),
		    collectionStorage);
	} else {
	    collectionStorage.addExtendedDir(extendedDir);
	}

	writeToDisk();
    }

    /**
     * The given primary directory is used only when the collection has no entry yet; for an
     * existing entry it is ignored and only the extended directory is added.
     */
    public synchronized void addExtendedDirectory(int CollectionID,
	    String primaryDir,
	    String extendedDir)
	    throws BellaRiaException {
	CollectionStorage collectionStorage = null;

	collectionStorage = (CollectionStorage) colStorageMap.get(new Integer(CollectionID));

	if (collectionStorage == null) {
	    collectionStorage = new CollectionStorage(primaryDir);
	    collectionStorage.addExtendedDir(extendedDir);
	    colStorageMap.put(new Integer(CollectionID),
		    collectionStorage);
	} else {
	    collectionStorage.addExtendedDir(extendedDir);
	}

	writeToDisk();
    }

    /**
     * Builds a readable text listing for the collection; unknown ids are shown with default values
     * that are not stored, and values are written without XML escaping.
     */
    public synchronized String listCollectionDir(int collectionID) {
	CollectionStorage colStorage = null;
	StringBuffer buff = new StringBuffer();

	colStorage = (CollectionStorage) colStorageMap.get(new Integer(collectionID));

	if (colStorage == null) {
	    colStorage = new CollectionStorage(defaultPrimaryDir);
	}

	buff.append(PRIMARY_DIRECTORY).append("=").append("\"").append(colStorage.getPrimaryDirectory()).append(
		"\"").append(" ");
	buff.append(CURRENT_DIRECTORY).append("=").append("\"").append(colStorage.getCurrentDirectory()).append("\"").append(
		" ").append(NEW_LINE);

	Iterator dires = colStorage.getExtendedDirectory().iterator();

	while (dires.hasNext()) {
	    buff.append(EXTENDED_DIRECTORY).append(" ");
	    buff.append(EXTENDED_PATH).append("=").append("\"").append((String) dires.next()).append("\"").append(" ").append(
		    NEW_LINE);
	}

	return buff.toString();
    }

    /**
     * The first element is the default primary directory as is; each extended directory follows
     * with a separator and the id appended, so /ext1 with id 7 gives /ext1/7.
     */
    public synchronized Iterator listColDirs(int colId)
	    throws BellaRiaException {
	CollectionStorage colStorage = null;
	String colPath = Integer.toString(colId);
	LinkedList colDirs = new LinkedList();

	colStorage = (CollectionStorage) colStorageMap.get(new Integer(colId));

	if (colStorage == null) {
	    colStorage = new CollectionStorage(defaultPrimaryDir);
	}

	// add base directory
	colDirs.add(defaultPrimaryDir);

	// add Extended directory
	Iterator dirs = colStorage.getExtendedDirectory().iterator();

	while (dirs.hasNext()) {
	    colDirs.add((String) dirs.next() + File.separator + colPath);
	}

	return colDirs.iterator();
    }


    /**
     * Drops the collection's entry, returns its extended directories with the id appended as in
     * listColDirs, and saves the file even when the id had no entry.
     */
    public synchronized Iterator removeExtendedColDirs(int colId)
	    throws BellaRiaException {
	CollectionStorage colStorage = null;
	String colPath = Integer.toString(colId);

	LinkedList extendedColDirs = new LinkedList();

	colStorage = (CollectionStorage) colStorageMap.remove(new Integer(colId));

	if (colStorage == null) {
	    colStorage = new CollectionStorage(defaultPrimaryDir);
	}

	Iterator dirs = colStorage.getExtendedDirectory().iterator();

	while (dirs.hasNext()) {
	    extendedColDirs.add((String) dirs.next() + File.separator + colPath);
	}

	writeToDisk();

	return extendedColDirs.iterator();
    }

    /**
     * Checks that the name contains the default directory, takes the text after that directory's
     * length, and parses the part before the next separator; /data/7/idx.btr gives 7, while
     * /data/idx.btr or /data/tmp/x give null.
     */
    public synchronized Integer getCollectionID(String fileName) {
	String colPath = null;
	String colName = null;
	int lastPosition = -1;

	// the file must lie under the default primary directory
	if (fileName.indexOf(defaultPrimaryDir) == -1) {
	    return null;
	}

	// colPath is the part after the default primary directory
	colPath = fileName.substring(defaultPrimaryDir.length());

	lastPosition = colPath.indexOf(File.separator);

	if (lastPosition == -1) {
	    return null;
	}

	// colName is the substring before the first File.separator
	colName = colPath.substring(0, lastPosition);
	try {
	    return new Integer(colName);
	} catch (Exception e) {
	    // It is not for collection
	    return null;
	}
    }

    /**
     * Returns the last two path segments, the id folder and the file name: /data/7/idx.btr yields
     * 7/idx.btr. With only one separator the second search finds none and the whole name is
     * returned.
     */
    private String getRelativePath(String fileName) {
	String colPath = null;
	int lastPosition = -1;
	int lastSecPosition = -1;

	// colPath is a substring before the last File.separator
	lastPosition = fileName.lastIndexOf(File.separator);

	colPath = fileName.substring(0, lastPosition);

	// colPath is a file path like:
	// [primary path][Collection id]
	// find second lastIndexOf File.separator
	lastSecPosition = colPath.lastIndexOf(File.separator);

	// relative path is [Collection id]/[file name]
	return fileName.substring(lastSecPosition + 1);
    }

    /**
     * Collects the extended directories of all collections into a set, so a directory shared by
     * several collections appears once, then empties the map and rewrites the file with no
     * collections.
     */
    public synchronized Set removeAllExtendedDirs()
	    throws BellaRiaException {
	Set allDirs = new HashSet();

	Iterator allColStorage = colStorageMap.values().iterator();

	CollectionStorage colStorage = null;

	while (allColStorage.hasNext()) {
	    colStorage = (CollectionStorage) allColStorage.next();
	    allDirs.addAll(colStorage.getExtendedDirectory());
	}

	colStorageMap.clear();
	writeToDisk();

	return allDirs;
    }

    /**
     * For an unknown id a new object with the default primary directory is returned but not put in
     * the map, so changes to it are neither kept nor saved.
     */
    public synchronized CollectionStorage getColStorage(int collectionId) {
	CollectionStorage colStorage = (CollectionStorage) colStorageMap.get(new Integer(collectionId));

	if (colStorage == null) {
	    colStorage = new CollectionStorage(defaultPrimaryDir);
	}

	return colStorage;
    }
}
