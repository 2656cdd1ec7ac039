/*
 * Runs one XPath expression against a DOM node, using a fresh XPath object on every call; relative
 * paths start from the given node.
 */
package com.zenlatix.ds.common.fw.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Evaluates XPath expressions against a DOM node.
 */
public final class XPathUtil {

    private XPathUtil() {
        // NOP
    }

    /**
     * Returns the first node that the path selects, or null when it selects none.
     */
    public static Node selectFirstNode(final Node node, final String xpath) throws XPathExpressionException {
        // NODE returns the first selected node in document order. An expression that yields no
        // node set, such as a number, throws XPathExpressionException.
        return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
    }

    /**
     * Returns the string value of what the path selects, "" when it selects nothing.
     */
    public static String selectString(final Node node, final String xpath) throws XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, node);
    }

}
