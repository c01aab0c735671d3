/*
 * Stand-in for the XSL UI utility library's XSLProcessingException, which is not available: thrown when
 * an XPath expression could not be evaluated.
 */
package com.iplanet.xslui.xslutil;

public class XSLProcessingException extends Exception {

    public XSLProcessingException(String msg) {
        super(msg);
    }
}
