package net.sf.torlevia.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Text lookups in a DOM element. Both read the first element of the given name anywhere below
 * the element.
 */
public class XMLUtils {

	/**
	 * Returns null when there is no such element.
	 */
	public static String getTextFromXMLNode(String name, Element element) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/**
	 * Returns "" when there is no such element.
	 */
	public static String getTextValue(Element element, String tagName) {
		String text = getTextFromXMLNode(tagName, element);
		return text == null ? "" : text;
	}
}
