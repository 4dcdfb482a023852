// Stand-in for the document server: a pool of Xerces DOM parsers, namespace-aware and keeping
// CDATA sections.
package com.valritix.util.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.SAXException;

public class XMLParserPool {

    private static final XMLParserPool instance = new XMLParserPool();

    private final Deque<DOMParser> parsers = new ArrayDeque<DOMParser>();

    public static XMLParserPool getInstance() {
        return instance;
    }

    public synchronized DOMParser getParser() {
        DOMParser parser = parsers.poll();
        if (parser != null)
            return parser;
        parser = new DOMParser();
        try {
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
            parser.setFeature("http://apache.org/xml/features/create-cdata-nodes", true);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
        return parser;
    }

    public synchronized void putParser(DOMParser parser) {
        parser.reset();
        parsers.push(parser);
    }
}
