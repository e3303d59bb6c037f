package org.bellaria.db.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.bellaria.db.exception.BellaRiaException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A small XML state file. writeToDisk() writes toString() to a temp file and renames it over the
 * old one (SafeUpdateUtils); readState() parses the file and hands each child element of the root
 * to a NodeVisitor.
 */
public abstract class AbstractControlFile {
	private static final Logger logger = Logger.getLogger(AbstractControlFile.class);

	protected String controlFilePath;

	/** init() is called here, before the subclass's fields are set. */
	public AbstractControlFile(String dir, String fileName) {
		controlFilePath = new File(dir, fileName).getPath();
		init();
	}

	/** Puts the state back to its defaults. */
	public abstract void init();

	public abstract boolean readFromDisk();

	public String getControlFilePath() {
		return controlFilePath;
	}

	protected boolean fileExists() {
		return new File(controlFilePath).isFile();
	}

	/**
	 * Replaces the file with toString(). Errors are logged and the old file is kept.
	 * @return true if the file was written
	 */
	public boolean writeToDisk() {
		try {
			SafeUpdateUtils.writeToDisk(this, controlFilePath, true);
			SafeUpdateUtils.commitWrite(controlFilePath);
			return true;
		} catch (IOException e) {
			logger.error("Can't write " + controlFilePath + ": " + e);
			SafeUpdateUtils.rollbackWrite(controlFilePath);
		} catch (BellaRiaException e) {
			logger.error(e);
		}
		return false;
	}

	/**
	 * Parses the file and calls the visitor for each child element of the root.
	 * @return false if the file can't be read or parsed, its root is not rootElement, or the
	 * visitor returns false
	 */
	protected boolean readState(String rootElement, NodeVisitor visitor) {
		try (InputStream in = new FileInputStream(controlFilePath)) {
			Element root = SafeUpdateUtils.parse(new InputSource(in)).getDocumentElement();
			if (root == null || !root.getNodeName().equals(rootElement)) {
				return false;
			}
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && !visitor.readFromNode(n)) {
					return false;
				}
			}
			return true;
		} catch (IOException | SAXException e) {
			logger.error("Can't read " + controlFilePath + ": " + e);
			return false;
		}
	}

	/**
	 * Reads the state from one element of the file.
	 */
	protected static abstract class NodeVisitor {
		protected abstract boolean readFromNode(Node node);
	}
}
