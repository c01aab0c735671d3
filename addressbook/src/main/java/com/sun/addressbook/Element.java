package com.sun.addressbook;

/**
 * What an address book holds: an entry (element type 1) or a group (element type 2). The unique
 * name un is the store's key; entryId is the element's position in the result it was fetched in.
 */
public class Element {
    protected String un = null;
    protected String cn = null;
    protected String description = null;
    /**
     * Only meaningful within the fetch result it came from. The store identifies an element by un.
     */
    protected String entryId = null;
    /**
     * Stays 0 for a plain Element. The Entry and Group constructors set 1 and 2.
     */
    protected int elementType = 0;

    public Element(String un, String cn, String description, String entryId) {
        this.un = un;
        this.cn = cn;
        this.description = description;
        this.entryId = entryId;
    }

    public String getUn() {
        return un;
    }

    public String getCn() {
        return cn;
    }

    /**
     * cn is the only element field with a setter, besides the element type.
     */
    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getDescription() {
        return description;
    }

    public int getElementType() {
        return elementType;
    }

    public void setElementType(int elementType) {
        this.elementType = elementType;
    }
}
