/*
 * Stand-in for the address book client API's PStoreException, which is not available: thrown
 * when the address book server refuses or fails a request.
 */
package com.iplanet.iabs.iabsapi;

public class PStoreException extends Exception {

    public PStoreException(String msg) {
        super(msg);
    }
}
