package com.sun.addressbook;

/**
 * Failure of an address book store or of one of its books.
 */
public class ABStoreException extends Exception {

    /**
     * Only a message is carried, so wrapped exceptions keep just their text.
     */
    public ABStoreException(String msg) {
        super(msg);
    }
}
