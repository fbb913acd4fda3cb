/*
 * Supplies SAX XML readers from one shared factory set to ignore external entities and external
 * DTDs, plus a helper that closes a resource while discarding IO errors.
 */
package com.calravio.bml;

import java.io.Closeable;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IOUtils {
    private static final SAXParserFactory SAX_PARSER_FACTORY;

    static {
        try {
            SAX_PARSER_FACTORY = SAXParserFactory.newInstance();

            // let's disable external stuff
            SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAX_PARSER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (final ParserConfigurationException e) {
            // Wrapping setup failures in an unchecked exception makes class initialization fail,
            // so no reader is ever built from a half-configured factory.
            throw new IllegalStateException("Exception creating SAX parser factory", e);
        } catch (final SAXException e) {
            throw new IllegalStateException("Exception creating SAX parser factory", e);
        }
    }

    public static XMLReader createXMLReader() throws SAXException {
        try {
            // Each call builds a new parser, and a configuration failure is rethrown as
            // SAXException so callers handle one exception type.
            return SAX_PARSER_FACTORY.newSAXParser().getXMLReader();
        } catch (final ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public static void closeQuietly(final Closeable resource) {
        try {
            // A null resource is skipped, and any IOException from close is swallowed.
            if (resource != null) {
                resource.close();
            }
        } catch (final IOException e) {
            // ignore
        }
    }

    private IOUtils() {
    }
}
