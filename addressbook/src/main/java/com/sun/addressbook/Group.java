package com.sun.addressbook;

/**
 * A group of an address book (element type 2).
 */
public class Group extends Element {

    public Group(String un, String cn, String description, String entryId) {
        super(un, cn, description, entryId);
        // ABFilter element type 2 asks for elements of this kind.
        this.elementType = 2;
    }
}
