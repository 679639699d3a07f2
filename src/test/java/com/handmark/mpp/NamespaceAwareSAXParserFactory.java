/*
 * A SAX parser factory that passes every parser and feature request to a built-in JDK factory made
 * namespace aware once, in its constructor.
 */
package com.handmark.mpp;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host part: Android's default SAX parsers are namespace aware, so the app's handlers read
 * localName. The JVM's default is not; this factory, named in surefire's argLine, makes it so.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance skips the factory lookup, so it never builds another instance of this
     * class, even while this class is the one named for the lookup.
     */
    private final SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        delegate.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Parsers always come from the delegate. Namespace awareness set in the constructor
        // therefore holds even if a caller changes the flags on this factory's own base class.
        return delegate.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        delegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return delegate.getFeature(name);
    }
}
