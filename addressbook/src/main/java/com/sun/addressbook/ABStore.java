package com.sun.addressbook;

/**
 * An address book store: a back end that holds a user's address books. A caller creates the
 * store, hands it a session with init(), connects, and opens the books by their ids.
 */
public abstract class ABStore {
    /**
     * Set by the store's init(), which reads every setting it needs from it.
     */
    protected ABSession session = null;

    /**
     * Must run before connect(). A required property that is missing or malformed raises
     * MissingPropertiesException.
     */
    public abstract void init(ABSession session)
        throws MissingPropertiesException, ABStoreException;

    public abstract void connect() throws ABStoreException;

    /**
     * The LDAP store releases nothing here. Its shared pool is closed only by closePool().
     */
    public abstract void disconnect() throws ABStoreException;

    public abstract boolean isConnected() throws ABStoreException;

    /**
     * @return the ids of the user's address books
     */
    public abstract String[] getAddressBooks()
        throws ABStoreException, OperationNotSupportedException;

    public abstract AddressBook openAddressBook(String abID) throws ABStoreException;

    public abstract void closeAddressBook(AddressBook ab) throws ABStoreException;
}
