package com.sun.addressbook;

/**
 * The operation is not offered by this store's address books.
 */
public class OperationNotSupportedException extends Exception {

    /**
     * Thrown by every AddressBook operation that a store's book does not override.
     */
    public OperationNotSupportedException(String msg) {
        super(msg);
    }
}
