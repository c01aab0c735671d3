/*
 * Tests address book operations on the WABP server. Before each test it logs in as a new user
 * (book1, book2, …) so that each test works in its own book, opens that user's first book and adds
 * the sample data. Its static helpers `addSamples`, `names` and
 * `assertRefusesElementsWithoutUniqueName` are shared with the LDAP tests, so changing them
 * changes both suites.
 */
package com.sun.addressbook.wabp;

import static com.sun.addressbook.wabp.WabpABStoreTest.connect;
import static com.sun.addressbook.wabp.WabpABStoreTest.contact;
import static com.sun.addressbook.wabp.WabpABStoreTest.properties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.addressbook.ABFilter;
import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.Group;

import org.junit.Before;
import org.junit.Test;

public class WabpAddressBookTest {
    /**
     * Static, so user names stay distinct across all tests in the JVM; it is incremented before
     * use, so the first user is book1.
     */
    private static int users = 0;
    private AddressBook ab = null;

    @Before
    public void openBook() throws Exception {
        WabpABStore store = connect(properties("book" + (++users)));
        ab = store.openAddressBook(store.getAddressBooks()[0]);
        addSamples(ab);
    }

    /**
     * Adds the contacts Ann Smith, Bob Jones and Cy Adams and the group Friends.
     */
    public static void addSamples(AddressBook ab) throws Exception {
        ab.add(contact("Ann", "Smith", "ann@example.com"));
        ab.add(contact("Bob", "Jones", "bob@example.com"));
        // Cy Adams has no first name, an explicit cn, a test.org email and "555 1234" in the field
        // the "bp" search term reads; the search assertions depend on each of these.
        ab.add(new Entry(null, null, "Adams", "Cy Adams", "cy@test.org", null, "555 1234", null,
                         null, null, null, null, null, null, null, null, null, null, null, null,
                         null, null, null, null, null, null, null));
        ab.add(new Group(null, "Friends", "close friends", null));
    }

    private String names(ABFilter filter) throws Exception {
        return names(ab.fetch(filter));
    }

    /**
     * Joins cn values with ';' and no trailing separator; an empty array gives "".
     */
    public static String names(Element[] elements) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < elements.length; i++) {
            buf.append(i > 0 ? ";" : "").append(elements[i].getCn());
        }
        return buf.toString();
    }

    private ABFilter filter(ABSearchTerm term, int type, String sortBy, int order) {
        ABFilter filter = new ABFilter();
        filter.setSearchTerm(term);
        filter.setElementType(type);
        filter.setSortBy(sortBy);
        filter.setSortOrder(order);
        return filter;
    }

    /**
     * Exact cn match over all element types; it throws ArrayIndexOutOfBoundsException if nothing
     * matches.
     */
    private Element find(String cn) throws Exception {
        ABFilter filter = filter(ab.newABSearchTerm("cn", cn, true), 0, null, 1);
        return ab.fetch(filter)[0];
    }

    @Test
    public void fetchByTermTypeAndSort() throws Exception {
        assertEquals("Cy Adams;Friends;Jones, Bob;Smith, Ann", names(filter(null, 0, null, 1)));
        assertEquals("Smith, Ann;Jones, Bob;Cy Adams", names(filter(null, 1, "cn", 2)));
        // Descending by first name puts Bob before Ann; Cy, who has no first name, comes last.
        assertEquals("Jones, Bob;Smith, Ann;Cy Adams", names(filter(null, 1, "fn", 2)));
        assertEquals("Cy Adams;Jones, Bob;Smith, Ann", names(filter(null, 1, "ln", 1)));
        // Type 2 returns only the group.
        assertEquals("Friends", names(filter(null, 2, "cn", 1)));

        ABSearchTerm ann = ab.newABSearchTerm("fn", "AN", false);
        ABSearchTerm example = ab.newABSearchTerm("em", "example", false);
        ABSearchTerm phone = ab.newABSearchTerm("bp", "555 1234", true);
        // The non-exact, case-insensitive "AN" matches only Ann, and type 0 also searches groups
        // without matching Friends.
        assertEquals("Smith, Ann", names(filter(ann, 0, null, 1)));
        assertEquals("Jones, Bob;Smith, Ann", names(filter(example, 1, null, 1)));
        assertEquals("Cy Adams", names(filter(phone, 1, null, 1)));
        // An exact term must match the whole last name, so "smit" finds nothing.
        assertEquals("", names(filter(ab.newABSearchTerm("ln", "smit", true), 1, null, 1)));
        assertEquals("Smith, Ann", names(filter(
            ab.newABSearchTerm(new ABSearchTerm[] {ann, example}, ABSearchTerm.AND), 1, null, 1)));
        assertEquals("Cy Adams;Smith, Ann", names(filter(
            ab.newABSearchTerm(new ABSearchTerm[] {ann, phone}, ABSearchTerm.OR), 1, null, 1)));
        assertEquals("Cy Adams;Jones, Bob", names(filter(
            ab.newABSearchTerm(ann, ABSearchTerm.NOT), 1, null, 1)));
    }

    @Test
    public void modifyAndDelete() throws Exception {
        Element ann = find("Smith, Ann");
        // a name beyond ASCII, while the tests' default charset is ISO-8859-1
        ab.modify(ann, contact("Anne", "Sm\u00eeth", "anne@example.com"));
        // The contact is found again by its new first name, since its old cn no longer applies.
        Entry anne = (Entry) ab.fetch(filter(ab.newABSearchTerm("fn", "Anne", true), 1, null, 1))[0];
        assertEquals(ann.getUn(), anne.getUn());
        assertEquals("anne@example.com", anne.getEm());
        assertEquals("Sm\u00eeth", anne.getLn());
        // The replacement contact had no cn, and modify stores none, so cn is null here although
        // the unique name is kept.
        assertEquals(null, anne.getCn());

        ab.delete(anne);
        // Deleting Ann leaves the other two contacts and the group, in cn order.
        assertEquals("Cy Adams;Friends;Jones, Bob", names(filter(null, 0, null, 1)));
    }

    @Test
    public void groupMembers() throws Exception {
        Group friends = (Group) find("Friends");
        ab.addGroupMember(find("Smith, Ann"), friends);
        ab.addGroupMember(find("Cy Adams"), friends);
        assertEquals("Cy Adams;Smith, Ann", membersOf(friends));
        ab.deleteGroupMember(find("Cy Adams"), friends);
        assertEquals("Smith, Ann", membersOf(friends));

        ab.add(new Group(null, "Team", null, null));
        Group team = (Group) find("Team");
        // Nesting Friends inside Team lists Friends' member Ann as Team's member, not Friends
        // itself.
        ab.addGroupMember(friends, team);
        assertEquals("Smith, Ann", membersOf(team));
    }

    private String membersOf(Group group) throws Exception {
        return names(ab.fetchGroupMembers(new ABFilter(), group));
    }

    @Test
    public void elementsWithoutUniqueNameAreRefused() throws Exception {
        assertRefusesElementsWithoutUniqueName(ab, (Group) find("Friends"), find("Cy Adams"));
    }

    /**
     * The book refuses, with ABStoreException, a member or group without a unique name.
     */
    public static void assertRefusesElementsWithoutUniqueName(AddressBook ab, Group known,
                                                              Element member)
        throws Exception {
        // Neither element has been added to a book, so neither has a unique name.
        Entry nameless = contact("No", "Name", null);
        Group group = new Group(null, "G", null, null);
        try {
            ab.delete(nameless);
            fail("delete");
        } catch (ABStoreException e) {
        }
        try {
            ab.addGroupMember(nameless, known);
            fail("addGroupMember");
        } catch (ABStoreException e) {
        }
        try {
            // The member is known, but the group is not; the unknown group alone must cause the
            // refusal.
            ab.deleteGroupMember(member, group);
            fail("deleteGroupMember");
        } catch (ABStoreException e) {
        }
        try {
            ab.fetchGroupMembers(new ABFilter(), group);
            fail("fetchGroupMembers");
        } catch (ABStoreException e) {
        }
    }
}
