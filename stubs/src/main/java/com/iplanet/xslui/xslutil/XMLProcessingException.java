/*
 * Stand-in for the XSL UI utility library's XMLProcessingException, which is not available: thrown when
 * an XML document could not be built or parsed.
 */
package com.iplanet.xslui.xslutil;

public class XMLProcessingException extends Exception {

    public XMLProcessingException(String msg) {
        super(msg);
    }
}
