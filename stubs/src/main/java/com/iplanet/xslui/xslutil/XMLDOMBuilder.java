/*
 * Stand-in for the XSL UI utility library's XMLDOMBuilder, which is not available. It hands the
 * work on to the JDK's javax.xml.parsers.
 */
package com.iplanet.xslui.xslutil;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Builds DOM documents, new or parsed from a stream.
 */
public class XMLDOMBuilder {

    public Document newDocument() throws XMLProcessingException {
        return newBuilder(false).newDocument();
    }

    public Document parse(InputStream in, boolean validate) throws XMLProcessingException {
        try {
            return newBuilder(validate).parse(in);
        } catch (Exception e) {
            throw new XMLProcessingException("XMLDOMBuilder: parse failed: " + e);
        }
    }

    private DocumentBuilder newBuilder(boolean validate) throws XMLProcessingException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validate);
            return factory.newDocumentBuilder();
        } catch (Exception e) {
            throw new XMLProcessingException("XMLDOMBuilder: no parser: " + e);
        }
    }
}
