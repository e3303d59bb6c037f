package org.bellaria.db.helper;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * general xml processing utilities.
 * 
 */
public class XmlUtils
{

	/**
	 * Returns null if creating the builder or the document fails in any way.
	 */
	public static Document newDocument()
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.newDocument();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Creates duplicating copy of a given node within parent element. Returns created node.
	 * 
	 * @param parent Parent element
	 * @param nd Node to duplicate. Null cause immediate return with null.
	 * @return duplicated node.
	 */
	public static Node importNodeByCopy(Element parent, Node nd)
	{
		Node ret = null;

		if (nd == null)
		{
			return null;
		}

		// The copy is created by the parent's owner document, so nd may come from another
		// document. parent must not be null unless nd is.
		Document doc = parent.getOwnerDocument();
		String ns = nd.getNamespaceURI();
		switch (nd.getNodeType())
		{
			case (Node.ELEMENT_NODE):
				{
					Element ele = null;

					if (ns != null) // Namespace support
					{

						ele = doc.createElementNS(ns, nd.getNodeName());

						Attr attr = null;
						if ((nd.getPrefix() != null) && (nd.getPrefix().length() > 0)) // Node has prefix
						{
							attr = doc.createAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + nd.getPrefix());
							attr.setNodeValue(ns);
						}
						else // Node has no prefix
						{
							attr = doc.createAttribute("xmlns");
							attr.setNodeValue(ns);
						}

						if (attr != null)
						{
							ele.setAttributeNode(attr);
						}

					}
					else
						ele = doc.createElement(nd.getNodeName());

					NamedNodeMap attrs = nd.getAttributes();
					for (int i = 0; i < attrs.getLength(); i++)
					{
						importNodeByCopy(ele, attrs.item(i));
					}

					// Children are copied depth-first in document order, each appended to the new
					// element.
					NodeList list = nd.getChildNodes();
					if (list.getLength() > 0)
					{
						for (int i = 0; i < list.getLength(); i++)
						{
							importNodeByCopy(ele, list.item(i));
						}
					}
					ret = ele;
				}
				break;
			case (Node.ATTRIBUTE_NODE):
				{
					Attr src = (Attr) nd;
					Attr attr = null;

					if (ns != null) // Namespace support
					{
						attr = doc.createAttributeNS(src.getNamespaceURI(), src.getName());
					}
					else
						attr = doc.createAttribute(src.getName());

					attr.setValue(src.getValue());
					ret = attr;
				}
				break;
			case (Node.TEXT_NODE):
				{
					Text ts = (Text) nd;
					Text t = doc.createTextNode(ts.getData());
					ret = t;
				}
				break;
			case (Node.CDATA_SECTION_NODE):
				{
					CDATASection dss = (CDATASection) nd;
					CDATASection ds = doc.createCDATASection(dss.getData());
					ret = ds;
				}
				break;
			case (Node.COMMENT_NODE):
				{
					Comment cs = (Comment) nd;
					Comment c = doc.createComment(cs.getData());
					ret = c;
				}
				break;
			// Other node types, such as processing instructions, throw here. Nodes already copied
			// stay appended to their parents.
			default:
				throw new UnsupportedOperationException();
		}
		if (ret instanceof Attr)
			parent.setAttributeNode((Attr) ret);
		else
			parent.appendChild(ret);
		return ret;
	}

	/**
	 * Returns the value of an attribute of the passed node
	 * 
	 * @param node Node - the node - must not be null
	 * @param sAttributeName String - the name of the attribute desired
	 * @return String - the value of the attribute
	 */
	public static String getAttributeValue(Node node, String sAttributeName)
	{
		try
		{
			// Any failure gives an empty string: a null node, a node without attributes, or a
			// missing attribute.
			return node.getAttributes().getNamedItem(sAttributeName).getNodeValue();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Returns the value of the text in a node
	 * 
	 * @param node Node - the node
	 * @return String - empty string if no value, else the text in the node
	 */
	public static String getTextValue(Node node)
	{
		if (node == null)
			return "";

		// Only the first child is examined. Text after a leading comment or element is not
		// returned, and neither is any text node after the first.
		Node c = node.getFirstChild();
		if (c == null)
			return "";

		if (c.getNodeType() == Node.TEXT_NODE)
			return c.getNodeValue().trim();
		else
			return "";
	}
}
