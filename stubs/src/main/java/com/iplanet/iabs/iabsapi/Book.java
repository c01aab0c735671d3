/*
 * Stand-in for the address book client API's Book, which is not available: one address book as
 * the server lists it.
 */
package com.iplanet.iabs.iabsapi;

public class Book {
    private String entryID = null;

    public Book(String entryID) {
        this.entryID = entryID;
    }

    public String getEntryID() {
        return entryID;
    }
}
