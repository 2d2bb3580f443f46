/*
 * Resolves XPath namespace prefixes through the declarations in scope at the most recently set
 * node, so a query's prefixes mean what they mean at that point.
 */
package com.obvavia.jsm.service;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

public class XMLQueryServiceNamespaceContext implements NamespaceContext {

    private Node m_contextNode = null;

    public void setNodeForNamespaceContext(Node node) {
        m_contextNode = node;
    }

    public String getNamespaceURI(final String prefix) {
        if (m_contextNode == null) {
            return null;
        } else if (prefix.equals("")) {
            return m_contextNode.lookupNamespaceURI(null);
        } else {
            return m_contextNode.lookupNamespaceURI(prefix);
        }
    }

    public String getPrefix(final String namespaceURI) {
        if (m_contextNode == null) {
            return null;
        }
        return m_contextNode.lookupPrefix(namespaceURI);
    }

    public Iterator getPrefixes(final String namespaceURI) {
        return null;
    }
}
