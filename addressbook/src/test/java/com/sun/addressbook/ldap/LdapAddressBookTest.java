/*
 * Runs the address book tests against the LDAP store. Before each test it starts a fresh
 * directory, connects as jdoe, opens the first listed book (which that first listing creates) and
 * adds the sample contacts and group from WabpAddressBookTest. After each test, `stopDirectory`
 * closes the recorded pool and shuts the directory down. Results are compared as the
 * semicolon-joined cn values produced by `names`, and LdapABSearchTerm filter strings are also
 * checked directly.
 */
package com.sun.addressbook.ldap;

import static com.sun.addressbook.ldap.LdapABStoreTest.connect;
import static com.sun.addressbook.ldap.LdapABStoreTest.properties;
import static com.sun.addressbook.ldap.LdapABStoreTest.startDirectory;
import static com.sun.addressbook.ldap.LdapABStoreTest.stopDirectory;
import static com.sun.addressbook.wabp.WabpABStoreTest.contact;
import static com.sun.addressbook.wabp.WabpAddressBookTest.addSamples;
import static com.sun.addressbook.wabp.WabpAddressBookTest.assertRefusesElementsWithoutUniqueName;
import static com.sun.addressbook.wabp.WabpAddressBookTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.addressbook.ABFilter;
import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.Group;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LdapAddressBookTest {
    private AddressBook ab = null;

    @Before
    public void openBook() throws Exception {
        // The directory must be running before `properties` reads its port; `connect` records the
        // store so `closeBook` can close it.
        startDirectory();
        LdapABStore ldapStore = connect(properties("jdoe"));
        ab = ldapStore.openAddressBook(ldapStore.getAddressBooks()[0]);
        addSamples(ab);
    }

    @After
    public void closeBook() throws Exception {
        stopDirectory();
    }

    /**
     * The assertions show the element type codes: 0 returns contacts and groups, 1 only contacts,
     * 2 only groups. Sort order 1 is ascending and 2 descending; with no sort key the results come
     * back in cn order.
     */
    private String fetch(ABSearchTerm term, int type, String sortBy, int order) throws Exception {
        ABFilter filter = new ABFilter();
        filter.setSearchTerm(term);
        filter.setElementType(type);
        filter.setSortBy(sortBy);
        filter.setSortOrder(order);
        return names(ab.fetch(filter));
    }

    /**
     * Looks up by exact cn and returns the first match; if there is no match, indexing the empty
     * array throws.
     */
    private Element find(String cn) throws Exception {
        ABFilter filter = new ABFilter();
        filter.setSearchTerm(ab.newABSearchTerm("cn", cn, true));
        return ab.fetch(filter)[0];
    }

    @Test
    public void fetchByTermTypeAndSort() throws Exception {
        assertEquals("Cy Adams;Friends;Jones, Bob;Smith, Ann", fetch(null, 0, null, 1));
        // Descending by cn: "Smith, Ann" > "Jones, Bob" > "Cy Adams".
        assertEquals("Smith, Ann;Jones, Bob;Cy Adams", fetch(null, 1, "cn", 2));
        // Ascending by last name: Adams, Jones, Smith.
        assertEquals("Cy Adams;Jones, Bob;Smith, Ann", fetch(null, 1, "ln", 1));
        assertEquals("Friends", fetch(null, 2, null, 1));

        // A non-exact fn term "AN" matches only Ann; Cy Adams has no first name, so it is left
        // out.
        ABSearchTerm ann = ab.newABSearchTerm("fn", "AN", false);
        ABSearchTerm example = ab.newABSearchTerm("em", "example", false);
        ABSearchTerm phone = ab.newABSearchTerm("bp", "555 1234", true);
        // Cy Adams has a test.org address, so only the two example.com contacts match.
        assertEquals("Jones, Bob;Smith, Ann", fetch(example, 1, null, 1));
        // An exact term must match the whole value, so "smit" finds nothing.
        assertEquals("", fetch(ab.newABSearchTerm("ln", "smit", true), 1, null, 1));
        assertEquals("Smith, Ann", fetch(
            ab.newABSearchTerm(new ABSearchTerm[] {ann, example}, ABSearchTerm.AND), 1, null, 1));
        assertEquals("Cy Adams;Smith, Ann", fetch(
            ab.newABSearchTerm(new ABSearchTerm[] {ann, phone}, ABSearchTerm.OR), 1, null, 1));
        // NOT of the Ann term returns every other contact, including Cy, who has no first name.
        assertEquals("Cy Adams;Jones, Bob", fetch(
            ab.newABSearchTerm(ann, ABSearchTerm.NOT), 1, null, 1));
    }

    @Test
    public void searchTermsComputeEscapedFilters() throws Exception {
        // "any" becomes cn and "pp" becomes pager. Non-exact values get a leading and trailing *,
        // and the filter characters *, (, ) and \ become \2a, \28, \29 and \5c.
        ABSearchTerm any = new LdapABSearchTerm("any", "a*(b)\\", false);
        ABSearchTerm pager = new LdapABSearchTerm("pp", "42", true);
        assertEquals("(cn=*a\\2a\\28b\\29\\5c*)", any.compute());
        assertEquals("(&(cn=*a\\2a\\28b\\29\\5c*)(pager=42))",
            new LdapABSearchTerm(new ABSearchTerm[] {any, pager}, ABSearchTerm.AND).compute());
        // An unmapped name such as "title" is used as the attribute name unchanged.
        assertEquals("(|(pager=42)(title=*x*))", new LdapABSearchTerm(new ABSearchTerm[] {pager,
            new LdapABSearchTerm("title", "x", false)}, ABSearchTerm.OR).compute());
        assertEquals("(!(pager=42))", new LdapABSearchTerm(pager, ABSearchTerm.NOT).compute());
        try {
            // Any operator other than AND, OR or NOT makes compute throw with the message shown
            // below.
            new LdapABSearchTerm(pager, 5).compute();
            fail("operator 5 accepted");
        } catch (ABStoreException e) {
            assertEquals("LdapABSearchTerm: invalid operator: 5. Operator can only be one of "
                         + "AND/OR/NOT", e.getMessage());
        }
    }

    @Test
    public void modifyAndDelete() throws Exception {
        Element ann = find("Smith, Ann");
        // The replacement gives a new first name, cn, description and mobile number, but no email.
        ab.modify(ann, new Entry(null, "Anne", "Smith", "Anne Smith", null, "met at work",
            null, null, "0170", null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null));
        Entry anne = (Entry) find("Anne Smith");
        assertEquals(ann.getUn(), anne.getUn());
        // The email comes back null, so modify replaces the stored fields rather than merging
        // them; the unique name is kept.
        assertEquals(null, anne.getEm());
        assertEquals("0170", anne.getMp());
        assertEquals("met at work", anne.getDescription());

        ab.delete(anne);
        assertEquals("Cy Adams;Friends;Jones, Bob", fetch(null, 0, null, 1));
        // Deleting an element that is already gone throws ABStoreException.
        try {
            ab.delete(anne);
            fail("deleted twice");
        } catch (ABStoreException e) {
        }
    }

    @Test
    public void groupMembers() throws Exception {
        Group friends = (Group) find("Friends");
        ab.addGroupMember(find("Smith, Ann"), friends);
        ab.addGroupMember(find("Cy Adams"), friends);
        // Members come back in cn order.
        assertEquals("Cy Adams;Smith, Ann", names(ab.fetchGroupMembers(new ABFilter(), friends)));
        ab.deleteGroupMember(find("Cy Adams"), friends);
        assertEquals("Smith, Ann", names(ab.fetchGroupMembers(new ABFilter(), friends)));

        ab.add(new Group(null, "Team", null, null));
        Group team = (Group) find("Team");
        // Adding the group Friends to Team makes Friends' own member, Ann, appear as Team's
        // member; Friends itself is not listed.
        ab.addGroupMember(friends, team);
        assertEquals("Smith, Ann", names(ab.fetchGroupMembers(new ABFilter(), team)));
        assertEquals("Friends;Team", fetch(null, 2, null, 1));
    }

    @Test
    public void elementsWithoutUniqueNameAreRefused() throws Exception {
        // The group and member come from the sample data, so each has a unique name assigned by
        // the store.
        assertRefusesElementsWithoutUniqueName(ab, (Group) find("Friends"), find("Cy Adams"));
    }
}
