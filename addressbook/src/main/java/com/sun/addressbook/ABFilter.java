package com.sun.addressbook;

/**
 * What a fetch asks for: a search term, a group whose members are wanted, the element type
 * (0 = entries and groups, 1 = entries, 2 = groups), a sort field and a sort order
 * (1 = ascending, 2 = descending).
 */
public class ABFilter {
    private ABSearchTerm searchTerm = null;
    private Group group = null;
    /**
     * The defaults ask for both entries and groups, with no sort field, in ascending order.
     */
    private int elementType = 0;
    private String sortBy = null;
    private int sortOrder = 1;

    /**
     * @return the search term's computed filter in parentheses, or null when no term is set
     */
    public Object getSearchFilter() throws ABStoreException {
        if (searchTerm == null) {
            return null;
        }
        // LdapABSearchTerm.compute() already returns its filter in parentheses, so this adds one
        // more pair, for example "((sn=Smith))".
        return "(" + searchTerm.compute() + ")";
    }

    public ABSearchTerm getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(ABSearchTerm searchTerm) {
        this.searchTerm = searchTerm;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public int getElementType() {
        return elementType;
    }

    public void setElementType(int elementType) {
        this.elementType = elementType;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
