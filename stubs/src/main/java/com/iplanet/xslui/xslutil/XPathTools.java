/*
 * Stand-in for the XSL UI utility library's XPathTools, which is not available. It hands the
 * work on to the JDK's javax.xml.xpath.
 */
package com.iplanet.xslui.xslutil;

import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath look-ups relative to a DOM node.
 */
public class XPathTools {

    /**
     * @return the nodes that match the path, in document order
     */
    public static ArrayList getNodesByXPath(Node node, String path)
        throws XSLProcessingException {
        ArrayList nodes = new ArrayList();
        try {
            NodeList list = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(path, node, XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) {
                nodes.add(list.item(i));
            }
        } catch (XPathExpressionException e) {
            throw new XSLProcessingException("XPathTools: invalid path " + path + ": " + e);
        }
        return nodes;
    }

    /**
     * @return the first node that matches the path, or null when none does
     */
    public static Node getFirstNodeByXPath(Node node, String path)
        throws XSLProcessingException {
        ArrayList nodes = getNodesByXPath(node, path);
        return nodes.isEmpty() ? null : (Node) nodes.get(0);
    }

    /**
     * @return the text of the first node that matches the path, or null when none does
     */
    public static String getValueByXPath(Node node, String path)
        throws XSLProcessingException {
        Node first = getFirstNodeByXPath(node, path);
        return first == null ? null : first.getTextContent();
    }
}
