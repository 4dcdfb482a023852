// Stand-in for the document server: DOM helpers.
package com.valritix.util.xml;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtils {

    /** The first child element with the name, or null. */
    public static Element getChildElement(Element parent, String name) {
        Node first = parent.getFirstChild();
        if (first == null || (first instanceof Element && first.getNodeName().equals(name)))
            return (Element) first;
        return getNextElement(first, name);
    }

    /** The next sibling element with the name, or null. */
    public static Element getNextElement(Node node, String name) {
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name))
                return (Element) n;
        return null;
    }

    public static Element createChildElement(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    /** Appends &lt;childName&gt;&lt;![CDATA[value]]&gt;&lt;/childName&gt; to the element. */
    public static void setCDATAValue(Element element, String childName, String value) {
        createChildElement(element, childName).appendChild(element.getOwnerDocument().createCDATASection(value));
    }

    /** The root element of a new Xerces document. */
    public static Element createElement(String tag) {
        Document document = new DocumentImpl();
        return (Element) document.appendChild(document.createElement(tag));
    }
}
