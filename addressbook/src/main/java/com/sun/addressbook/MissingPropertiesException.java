package com.sun.addressbook;

/**
 * A required session property is missing or holds a value of the wrong form.
 */
public class MissingPropertiesException extends Exception {

    /**
     * Declared next to ABStoreException on init(), so a caller can catch configuration problems on
     * their own.
     */
    public MissingPropertiesException(String msg) {
        super(msg);
    }
}
