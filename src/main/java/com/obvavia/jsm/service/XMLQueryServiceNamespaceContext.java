package com.obvavia.jsm.service;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

public class XMLQueryServiceNamespaceContext implements NamespaceContext {

    private Node m_contexttNode = null;

    public void SetNodeForNamespaceContext(Node node) {
        m_contexttNode = node;
    }

    public String getNamespaceURI(final String prefix) {
        // Without a node set, no prefix resolves.
        if (m_contexttNode == null) {
            return null;
        } else if (prefix.equals("")) {
            // An empty prefix asks for the default namespace, which DOM looks up with a null
            // prefix.
            return m_contexttNode.lookupNamespaceURI(null);
        } else {
            return m_contexttNode.lookupNamespaceURI(prefix);
        }
    }

    public String getPrefix(final String namespaceURI) {
        if (m_contexttNode == null) {
            return null;
        }
        return m_contexttNode.lookupPrefix(namespaceURI);
    }

    public Iterator getPrefixes(final String namespaceURI) {
        return null;
    }
}
