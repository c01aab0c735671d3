/*
 * Stand-in for the response buffer's StaleResponseBufferDataException, which is not available:
 * the buffered data of an entry is out of date. The stand-in never finds stale data.
 */
package com.sun.mobile.responsebuffer;

public class StaleResponseBufferDataException extends Exception {

    public StaleResponseBufferDataException(String msg) {
        super(msg);
    }
}
