package com.sun.addressbook;

/**
 * One address book of a store. Every operation fails with OperationNotSupportedException unless
 * the store's book overrides it.
 */
public abstract class AddressBook {
    protected String abID = null;

    /**
     * @param store  the store the book belongs to; each store's book keeps it in a field of the
     *               store's own type
     * @param abID   the id of the book in the store
     */
    public AddressBook(ABStore store, String abID) {
        this.abID = abID;
    }

    public String getAbID() {
        return abID;
    }

    public Element[] fetch(ABFilter filter)
        throws ABStoreException, OperationNotSupportedException {
        // notSupported returns the exception instead of throwing it. The throw here then ends the
        // method for the compiler, and no dummy return is needed.
        throw notSupported("fetch");
    }

    public void add(Element element)
        throws ABStoreException, OperationNotSupportedException {
        throw notSupported("add");
    }

    public void addGroupMember(Element element, Group group)
        throws ABStoreException, OperationNotSupportedException {
        throw notSupported("addGroupMember");
    }

    public void delete(Element element)
        throws ABStoreException, OperationNotSupportedException {
        throw notSupported("delete");
    }

    public void deleteGroupMember(Element element, Group group)
        throws ABStoreException, OperationNotSupportedException {
        throw notSupported("deleteGroupMember");
    }

    public Element[] fetchGroupMembers(ABFilter filter, Group group)
        throws ABStoreException, OperationNotSupportedException {
        throw notSupported("fetchGroupMembers");
    }

    public void modify(Element oldElement, Element newElement)
        throws ABStoreException, OperationNotSupportedException {
        throw notSupported("modify");
    }

    /**
     * A store's book overrides these three to return its own ABSearchTerm subclass, which decides
     * the form of the computed filter.
     */
    public ABSearchTerm newABSearchTerm(String name, String value, boolean exact)
        throws OperationNotSupportedException {
        throw notSupported("newABSearchTerm");
    }

    public ABSearchTerm newABSearchTerm(ABSearchTerm term, int operator)
        throws ABStoreException, OperationNotSupportedException {
        throw notSupported("newABSearchTerm");
    }

    public ABSearchTerm newABSearchTerm(ABSearchTerm[] terms, int operator)
        throws ABStoreException, OperationNotSupportedException {
        throw notSupported("newABSearchTerm");
    }

    private OperationNotSupportedException notSupported(String operation) {
        // Names the concrete class, for example "com.sun.addressbook.ldap.LdapAddressBook: fetch
        // is not supported."
        return new OperationNotSupportedException(getClass().getName() + ": " +
                                                  operation + " is not supported.");
    }
}
