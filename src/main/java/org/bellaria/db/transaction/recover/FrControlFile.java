package org.bellaria.db.transaction.recover;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bellaria.db.helper.AbstractControlFile;
import org.bellaria.db.helper.XmlUtils;
import org.w3c.dom.Node;

/**
 * Control File for forward recovery.
 */
public class FrControlFile extends AbstractControlFile {
	private static final Logger logger = Logger.getLogger(FrControlFile.class);
	
	public static final String FR_CONTROL_FILENAME = "fr.conf";
	private static final String ELEMENT_ROOT= "FrControlFile";
	private static final String ELEMENT_LAST_LSN = "LastLsnForFr";
	private static final String ELEMENT_LAST_SLSN = "LastSLsn";
	
	/**
	 * Both lsns default to "1:0", which init restores.
	 */
	private final StringValue lastLsn = new StringValue("1:0");
	private final StringValue lastSLsn = new StringValue("1:0");
	
	private ControlFile cf = null;
	
	/**
	 * Make private that can't be directly construct outside.
	 */
	private FrControlFile(String path) {
		super(path, FR_CONTROL_FILENAME);
		// Map keys are the element names written to and read from fr.conf. The StringValue objects
		// are shared, so the setters change what cf writes.
		HashMap rootNodes = new HashMap();
		rootNodes.put(ELEMENT_LAST_LSN, lastLsn);
		rootNodes.put(ELEMENT_LAST_SLSN, lastSLsn);
		
		cf = new ControlFile(ELEMENT_ROOT, rootNodes);		
	}
	
	/**
	 * Returns null when the file is missing or cannot be read, which ForwardRecovery takes to mean
	 * there is no control file.
	 */
	static FrControlFile getControlFile(String path) {
		FrControlFile instance = new FrControlFile(path);
		if (instance.load()) {
			return instance;
		} else {
			return null;
		}
	}
	
	/**
	 * Create an instance of and initialized/write control file.
	 * @return
	 */
	static FrControlFile createControlFile(String path) {
		// Writes the defaults to disk at once, replacing what the file held.
		FrControlFile instance = new FrControlFile(path);
		instance.init();
		instance.writeToDisk();
		return instance;
	}
		
	/**
	 * Load the status of a control file.
	 */
	private boolean load() {
		File stateFile = new File(controlFilePath);
		if (stateFile.exists() && readFromDisk()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get the XML representation in string.
	 * @return
	 */
	public String toString() {
		if (cf != null) {
			return cf.toString();
		} else {
			return "<Error>Can't found control file.</Error>";
		}
	}
	
	/**
	 * Put database into the initial state:
	 * Clear all variables or set default value.
	 */
	public void init() {		
		if (lastLsn != null) {//Init is called in constructor, fields are null at that time.
			lastLsn.setValue("1:0");
			lastSLsn.setValue("1:0");
		}
	}
	
	/**
	 * Reads the lsn values from the nodes of the control file.
	 */
	class LsnVisitor extends NodeVisitor {
		
		/**
		 * Elements other than the two lsns are ignored; every node returns true.
		 */
		protected boolean readFromNode(Node node) {
			String value =  XmlUtils.getTextValue(node);		
			if (node.getNodeName().equals(ELEMENT_LAST_LSN)) {
				lastLsn.setValue(value);
			}
			if (node.getNodeName().equals(ELEMENT_LAST_SLSN)) {
				lastSLsn.setValue(value);
			}
			
			return true;
		}
	}
	
	/**
	 * Read in the contents of an XML file and store the values in memory.
	 * 
	 * @return
	 */
	public boolean readFromDisk() {
		boolean result = false;
		try {
			if (!fileExists()) 
				return false;
			if (!readState(ELEMENT_ROOT, new LsnVisitor())) {
				logger.warn("Failed to get actions node from " + controlFilePath);
				return false;
			}

			result = true;
			/* end of try-block */
		} finally {
			/* check results and unset variables if necessary. */
			if (!result)
				this.init();
		}
		/* We have succeeded! */
		return true;
	}
    
	public String getLastLsn() {
		return lastLsn.toString();
	}
	
	public void setLastLsn(String lastLsn) {
		this.lastLsn.setValue(lastLsn);
	}
	
	public String getLastSLsn() {
		return lastSLsn.toString();
	}
	
	public void setLastSLsn(String lastSLsn) {
		this.lastSLsn.setValue(lastSLsn);
	}
	
	/**
	 * The XML content of a control file: a root element and its nodes.
	 */
	public static class ControlFile {
		String rootElement;
		HashMap rootNodes;
		
		public ControlFile(String rootElement, HashMap rootNodes) {
			this.rootElement = rootElement;
			this.rootNodes = rootNodes;
		}
		
		public String getRootElement() {
			return rootElement;
		}
		
		public HashMap getRootNodes() {
			return rootNodes;
		}
		
		public String toString() {
			StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" ?>" + "\n");
			buff.append("<" + rootElement + ">" + "\n");
				
			toString(buff, 1, rootNodes);
			
			buff.append("</" + rootElement + ">");
			
			return buff.toString();
		}
		
		/**
		 * HashMap values nest as child elements, indented two spaces per level. Element order
		 * follows HashMap iteration, not insertion.
		 */
		public void toString(StringBuffer buff, int level, HashMap subNodes) {
			Iterator it = subNodes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				for (int i = 0; i < level; i++) {
					buff.append("  ");
				}
				String key = (String)entry.getKey();
				buff.append("<" + key + ">");
				Object value = entry.getValue();
				boolean nested = false;
				if (value instanceof HashMap) {
					buff.append("\n");
					toString(buff, level + 1, (HashMap)value);
					nested = true;
				} else {
					buff.append(value.toString());
				}
				
				if (nested) {
					for (int i = 0; i < level; i++) {
						buff.append("  ");
					}
				}
				buff.append("</" + key + ">" + "\n");
			}
		}
	}	

	/**
	 * A node in an XML file, value is an int
	 */
	public static class IntegerValue implements Value {
		int value;
	
		/**
		 * @param value
		 */
		public IntegerValue(int value) {
			this.value = value;
		}
		
		/**
		 * @return
		 */
		public int getValue() {
			return value;
		}
	
		public void setValue(String value) {
			// A value that is not an integer leaves the previous one unchanged.
			try {
				this.value = Integer.parseInt(value);
			} catch (NumberFormatException e) {}
		}
		
		public String toString() {
			return Integer.toString(value);
		}
	}
	
	/**
	 * A node in an XML file, value is an string.
	 */
	public static class StringValue implements Value {
		String value;
	
		/**
		 * @param value
		 */
		public StringValue(String value) {
			this.value = value;
		}
		
		/**
		 * @return
		 */
		public String getValue() {
			return value;
		}
	
		public void setValue(String value) {
			this.value = value;
		}
		
		public String toString() {
			return value;
		}
	}
	
	/**
	 * A node value in an XML file, set from its text.
	 */
	public interface Value {
		public void setValue(String s);
	}
}
