/*
 * Maps address book elements onto LDAP entries that sit directly under the store's full pab search
 * base, each named un=<uuid> and tied to this book by its memberofpab value. Every operation takes
 * a connection from the store through getConnection() and hands it back with LDAPClose in a
 * finally block, so no connection is held between calls. Group membership lives on the members, as
 * memberofpabgroup values, not on the group entry. add, modify and convertEntry all rely on
 * getFields and ENTRY_ATTRIBUTES listing the contact fields in the same order.
 */
package com.sun.addressbook.ldap;

import com.sun.addressbook.ABDebug;
import com.sun.addressbook.ABFilter;
import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.Group;
import com.sun.addressbook.OperationNotSupportedException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPCompareAttrNames;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv2;

/**
 * An address book of an LdapABStore. Its contacts (object class pabperson) and groups (pabgroup)
 * are the entries un=&lt;id&gt;,&lt;the store's full pab search base&gt; whose memberofpab
 * attribute holds the book's id. A member lists the un of each group it belongs to in
 * memberofpabgroup.
 */
public class LdapAddressBook extends AddressBook {

    /**
     * The attributes of a contact's fields, in the order in which the Entry constructor takes the
     * fields, leaving out un, cn, description and the memberships.
     */
    private static final String[] ENTRY_ATTRIBUTES = {
        "givenname", "sn", "mail", "telephonenumber", "homephone", "mobile",
        "homestreet", "homecity", "homestate", "homepostalcode", "homecountry",
        "workstreet", "workcity", "workstate", "workpostalcode", "workcountry",
        "facsimiletelephonenumber", "pager", "birthday", "labeleduri", "smsaddress"
    };

    /**
     * The owning store, kept in its own type for LDAPConnect, LDAPClose and the search base.
     */
    protected LdapABStore abStore = null;

    public LdapAddressBook(ABStore store, String abID) {
        super(store, abID);
        // Throws ClassCastException when the store is not an LdapABStore.
        this.abStore = (LdapABStore) store;
    }

    /**
     * Searches the book for the filter's element type, search term and group, sorted by its sort
     * field (cn, fn or ln) and order. The entryId of each element is its position in the result.
     */
    public Element[] fetch(ABFilter abFilter)
        throws ABStoreException, OperationNotSupportedException
    {
        // The filter is an AND of the book test, an object class test, and the optional term and
        // group tests; for book "work" and element type 1 with no term it is
        // "(&(memberofpab=work)(objectclass=pabperson))". The id is escaped so characters in it
        // cannot change the filter's structure.
        StringBuffer filter = new StringBuffer("(&(memberofpab=");
        filter.append(LdapABStore.escapeFilterValue(abID)).append(")");
        if (abFilter.getElementType() == 1) {
            filter.append("(objectclass=pabperson)");
        } else if (abFilter.getElementType() == 2) {
            filter.append("(objectclass=pabgroup)");
        } else {
            // Element type 0, or any value other than 1 and 2, matches both contacts and groups.
            filter.append("(|(objectclass=pabperson)(objectclass=pabgroup))");
        }
        if (abFilter.getSearchTerm() != null) {
            // compute() already returns a parenthesized filter, which becomes one more AND clause;
            // ABFilter.getSearchFilter() would wrap it in a second pair of parentheses.
            filter.append(abFilter.getSearchTerm().compute());
        }
        if (abFilter.getGroup() != null) {
            // Scopes the search to the group's members: entries whose memberofpabgroup holds the
            // group's unique name.
            filter.append("(memberofpabgroup=")
                  .append(LdapABStore.escapeFilterValue(abFilter.getGroup().getUn()))
                  .append(")");
        }
        filter.append(")");
        ABDebug.logMessage("LdapAddressBook: fetch filter = " + filter);

        ArrayList elements = new ArrayList();
        // Taken before the try, so the finally block runs only once a connection exists;
        // getConnection throws when there is none.
        LDAPConnection ld = getConnection();
        try {
            // SCOPE_ONE searches only the direct children of the base, where add creates every
            // entry, and a null attribute list asks for all attributes. The results are then
            // sorted on the attribute getSortAttribute maps the sort field to.
            LDAPSearchResults results = ld.search(abStore.getFullPabSearchBase(),
                LDAPv2.SCOPE_ONE, filter.toString(), null, false);
            // sort order 2 is descending, any other ascending
            results.sort(new LDAPCompareAttrNames(getSortAttribute(abFilter.getSortBy()),
                                                  abFilter.getSortOrder() != 2));
            while (results.hasMoreElements()) {
                // The position is the list size before the add, so the sorted results get entryIds
                // "0", "1", "2" and so on.
                elements.add(convertEntry(results.next(), elements.size()));
            }
        } catch (LDAPException e) {
            throw new ABStoreException("LdapAddressBook: fetch failed. " + e);
        } finally {
            // Runs on success and on failure, so the connection goes back to the store either way.
            abStore.LDAPClose(ld);
        }
        // An empty search gives an empty array, not null.
        return (Element[]) elements.toArray(new Element[elements.size()]);
    }

    /**
     * Adds the element under a new unique name. A contact without a display name gets one made
     * from its last and first name, as in WabpAddressBook.
     */
    public void add(Element element)
        throws ABStoreException, OperationNotSupportedException
    {
        // A fresh random unique name makes the new entry's DN unique; any un the element already
        // carries is ignored.
        String un = UUID.randomUUID().toString();
        LDAPAttributeSet attrs = new LDAPAttributeSet();
        attrs.add(new LDAPAttribute("un", un));
        // The book's id is what fetch matches with memberofpab.
        attrs.add(new LDAPAttribute("memberofpab", abID));
        // Type 2 is written as a group; any other element is taken as a contact and cast to Entry.
        if (element.getElementType() == 2) { //group
            attrs.add(new LDAPAttribute("objectclass", new String[] {"top", "pabgroup"}));
        } else { //entry
            Entry entry = (Entry) element;
            if (entry.getCn() == null) {
                String fn = entry.getFn();
                String ln = entry.getLn();
                // With fn "Ann" and ln "Smith" the name is "Smith, Ann"; with only one of them it
                // is that one; with neither it stays null and no cn attribute is written. The
                // caller's entry is changed too.
                entry.setCn((fn == null || ln == null) ? ((fn == null) ? ln : fn)
                                                       : ln + ", " + fn);
            }
            attrs.add(new LDAPAttribute("objectclass", new String[] {"top", "pabperson"}));
            if (entry.getMemberofpabgroup() != null) {
                attrs.add(new LDAPAttribute("memberofpabgroup", entry.getMemberofpabgroup()));
            }
            // fields[i] belongs to ENTRY_ATTRIBUTES[i]; a null field gets no attribute.
            String[] fields = getFields(entry);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null) {
                    attrs.add(new LDAPAttribute(ENTRY_ATTRIBUTES[i], fields[i]));
                }
            }
        }
        // Read after the default name is set above, so a generated name is stored.
        if (element.getCn() != null) {
            attrs.add(new LDAPAttribute("cn", element.getCn()));
        }
        if (element.getDescription() != null) {
            attrs.add(new LDAPAttribute("description", element.getDescription()));
        }

        LDAPConnection ld = getConnection();
        try {
            ld.add(new LDAPEntry(getDN(un), attrs));
        } catch (LDAPException e) {
            throw new ABStoreException("LdapAddressBook: add failed. " + e);
        } finally {
            abStore.LDAPClose(ld);
        }
        // Logged only after the add has succeeded; a failure has already thrown.
        ABDebug.logMessage("LdapAddressBook: added entry " + getDN(un));
    }

    /**
     * A group added to a group adds its members, one level deep, as in WabpAddressBook.
     */
    public void addGroupMember(Element element, Group group)
        throws ABStoreException, OperationNotSupportedException
    {
        String groupUn = group.getUn();
        String elementUn = element.getUn();
        // Both unique names are needed, since the member's DN is built from one and the stored
        // value is the other.
        if (groupUn == null) {
            throw new ABStoreException("LdapAddressBook: could not " +
                "add group member because group unique name is not defined.");
        }
        if (elementUn == null) {
            throw new ABStoreException("LdapAddressBook: could not " +
                "add group member because element unique name is not defined.");
        }

        LDAPModificationSet mods = new LDAPModificationSet();
        // The same ADD is applied to each entry changed below, adding the group's name to
        // memberofpabgroup next to any values already there.
        mods.add(LDAPModification.ADD, new LDAPAttribute("memberofpabgroup", groupUn));
        if (element.getElementType() == 2) { //group
            // A fresh filter (element type 0) fetches the nested group's direct members, contacts
            // and groups alike; each gets the outer group's name, while the nested group's own
            // entry and its groups' members are left as they are. Each member is a separate
            // modify, so a failure part way leaves the earlier members changed.
            Element[] members = fetchGroupMembers(new ABFilter(), (Group) element);
            for (int i = 0; i < members.length; i++) {
                modifyEntry(members[i].getUn(), mods, "add group member");
            }
        } else {
            modifyEntry(elementUn, mods, "add group member");
        }
        ABDebug.logMessage("LdapAddressBook: added group member " + elementUn +
                           " to group " + groupUn);
    }

    public void delete(Element element)
        throws ABStoreException, OperationNotSupportedException
    {
        String un = element.getUn();
        if (un == null) {
            throw new ABStoreException("LdapAddressBook: could not " +
                "delete element because unique name is not defined.");
        }

        LDAPConnection ld = getConnection();
        try {
            // Only this entry is deleted; no other entry is modified here.
            ld.delete(getDN(un));
        } catch (LDAPException e) {
            throw new ABStoreException("LdapAddressBook: delete failed. " + e);
        } finally {
            abStore.LDAPClose(ld);
        }
        ABDebug.logMessage("LdapAddressBook: deleted entry " + getDN(un));
    }

    public void deleteGroupMember(Element element, Group group)
        throws ABStoreException, OperationNotSupportedException
    {
        String groupUn = group.getUn();
        String elementUn = element.getUn();
        if (groupUn == null) {
            throw new ABStoreException("LdapAddressBook: could not " +
                "delete group member because group unique name is not defined.");
        }
        if (elementUn == null) {
            throw new ABStoreException("LdapAddressBook: could not " +
                "delete group member because element unique name is not defined.");
        }

        LDAPModificationSet mods = new LDAPModificationSet();
        // DELETE with a value removes just this group's name from the member's memberofpabgroup
        // and keeps any other groups. Unlike addGroupMember, a group element is not expanded: its
        // own entry is modified.
        mods.add(LDAPModification.DELETE, new LDAPAttribute("memberofpabgroup", groupUn));
        modifyEntry(elementUn, mods, "delete group member");
        ABDebug.logMessage("LdapAddressBook: deleted group member " + elementUn +
                           " from group " + groupUn);
    }

    public Element[] fetchGroupMembers(ABFilter filter, Group group)
        throws ABStoreException, OperationNotSupportedException
    {
        // fetch scopes the search by this name, so it must be set.
        if (group.getUn() == null) {
            throw new ABStoreException("LdapAddressBook: could not " +
                "fetch group members because the group's unique name is not defined.");
        }
        // the group is cleared again so the caller's filter is not left scoped to it
        filter.setGroup(group);
        // The caller's element type, search term and sort still apply; only the group is added.
        Element[] elements = fetch(filter);
        filter.setGroup(null);
        return elements;
    }

    /**
     * The entry named by the old element's unique name takes the new element's display name,
     * description and, for a contact, fields; a field that is null is removed.
     */
    public void modify(Element oldElement, Element newElement)
        throws ABStoreException, OperationNotSupportedException
    {
        LDAPModificationSet mods = new LDAPModificationSet();
        // REPLACE sets the attribute to the new value, or removes it when getAttribute gets null.
        mods.add(LDAPModification.REPLACE, getAttribute("cn", newElement.getCn()));
        mods.add(LDAPModification.REPLACE,
                 getAttribute("description", newElement.getDescription()));
        // Groups carry only cn and description; any other type is cast to Entry and all 21 fields
        // are replaced.
        if (newElement.getElementType() != 2) { //entry
            String[] fields = getFields((Entry) newElement);
            for (int i = 0; i < fields.length; i++) {
                mods.add(LDAPModification.REPLACE,
                         getAttribute(ENTRY_ATTRIBUTES[i], fields[i]));
            }
        }
        // The old element only supplies the unique name of the entry to change; un, memberofpab
        // and memberofpabgroup are not in the modification set and stay as they are.
        modifyEntry(oldElement.getUn(), mods, "modify");
        ABDebug.logMessage("LdapAddressBook: modified entry " + oldElement.getUn());
    }

    /**
     * The factories return LdapABSearchTerm, whose compute() yields the LDAP filter text fetch
     * appends.
     */
    public ABSearchTerm newABSearchTerm(String name, String value, boolean exact)
    {
        return new LdapABSearchTerm(name, value, exact);
    }

    public ABSearchTerm newABSearchTerm(ABSearchTerm term, int operator)
        throws ABStoreException
    {
        return new LdapABSearchTerm(term, operator);
    }

    public ABSearchTerm newABSearchTerm(ABSearchTerm[] terms, int operator)
        throws ABStoreException
    {
        return new LdapABSearchTerm(terms, operator);
    }

    /**
     * Shared by addGroupMember, deleteGroupMember and modify; the operation word goes into the
     * failure message.
     */
    private void modifyEntry(String un, LDAPModificationSet mods, String operation)
        throws ABStoreException
    {
        LDAPConnection ld = getConnection();
        try {
            ld.modify(getDN(un), mods);
        } catch (LDAPException e) {
            throw new ABStoreException("LdapAddressBook: " + operation + " failed. " + e);
        } finally {
            abStore.LDAPClose(ld);
        }
    }

    private LDAPConnection getConnection() throws ABStoreException {
        LDAPConnection ld = abStore.LDAPConnect();
        // A null from the store becomes an exception here, so callers never pass null to
        // LDAPClose.
        if (ld == null) {
            throw new ABStoreException("LdapAddressBook: no connection to the directory.");
        }
        return ld;
    }

    private String getDN(String un) {
        // For un "abc" and a base B the DN is "un=abc,B", the same form fetch searches one level
        // under.
        return "un=" + un + "," + abStore.getFullPabSearchBase();
    }

    /**
     * An attribute with the value, or with none when the value is null, which a REPLACE turns
     * into removing the attribute.
     */
    private static LDAPAttribute getAttribute(String name, String value) {
        return (value == null) ? new LDAPAttribute(name) : new LDAPAttribute(name, value);
    }

    private static String getSortAttribute(String sortBy) {
        // Blank or null sorts by cn, "fn" and "ln" (any case, surrounding spaces ignored) map to
        // givenname and sn, and any other value is used trimmed as the attribute name, so " mail "
        // sorts by mail.
        if (sortBy == null || sortBy.trim().length() == 0
            || sortBy.trim().equalsIgnoreCase("cn")) {
            return "cn";
        } else if (sortBy.trim().equalsIgnoreCase("fn")) {
            return "givenname";
        } else if (sortBy.trim().equalsIgnoreCase("ln")) {
            return "sn";
        }
        return sortBy.trim();
    }

    /**
     * @return the entry's fields in the order of ENTRY_ATTRIBUTES
     */
    private static String[] getFields(Entry entry) {
        // Must stay in the order of ENTRY_ATTRIBUTES, 21 values each; adding a field means
        // changing both lists and the constructor call in convertEntry.
        return new String[] {
            entry.getFn(), entry.getLn(), entry.getEm(), entry.getBp(), entry.getHp(),
            entry.getMp(), entry.getHomeStreet(), entry.getHomeCity(), entry.getHomeState(),
            entry.getHomeZip(), entry.getHomeCountry(), entry.getBusinessStreet(),
            entry.getBusinessCity(), entry.getBusinessState(), entry.getBusinessZip(),
            entry.getBusinessCountry(), entry.getFp(), entry.getPp(), entry.getDob(),
            entry.getUri(), entry.getSmsId()
        };
    }

    private static String getValue(LDAPEntry ldapEntry, String name) {
        LDAPAttribute attr = ldapEntry.getAttribute(name);
        // A missing attribute gives null, the same as an Entry field not known.
        if (attr == null) {
            return null;
        }
        Enumeration values = attr.getStringValues();
        // Only the first value the enumeration gives is returned, so a member of two groups reads
        // back with one memberofpabgroup value.
        return values.hasMoreElements() ? (String) values.nextElement() : null;
    }

    private Element convertEntry(LDAPEntry ldapEntry, int index) {
        String un = getValue(ldapEntry, "un");
        String cn = getValue(ldapEntry, "cn");
        String description = getValue(ldapEntry, "description");
        String entryId = Integer.toString(index);

        // Any objectclass value equal to "pabgroup", in any case, makes a Group; every other entry
        // is read as a contact.
        Enumeration classes = ldapEntry.getAttribute("objectclass").getStringValues();
        while (classes.hasMoreElements()) {
            if (((String) classes.nextElement()).equalsIgnoreCase("pabgroup")) {
                return new Group(un, cn, description, entryId);
            }
        }
        String[] v = new String[ENTRY_ATTRIBUTES.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = getValue(ldapEntry, ENTRY_ATTRIBUTES[i]);
        }
        // v follows ENTRY_ATTRIBUTES, so v[0..2] are fn, ln and em, v[3..19] the phone, address,
        // fax, pager, birthday and uri fields, and v[20] smsId; cn, description and the two
        // memberships are placed between them in the constructor's order.
        return new Entry(un, v[0], v[1], cn, v[2], description, v[3], v[4], v[5], v[6], v[7],
                         v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17],
                         v[18], v[19], getValue(ldapEntry, "memberofpab"),
                         getValue(ldapEntry, "memberofpabgroup"), v[20], entryId);
    }
}
