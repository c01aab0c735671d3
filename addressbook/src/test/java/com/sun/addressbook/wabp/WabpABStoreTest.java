/*
 * Tests the WABP store against a live server at the host, port, protocol and context URI given in
 * `properties`, so the server must be running for the tests to pass. It covers proxy login, init
 * validation, the connect, list, open, close and disconnect sequence, and the example program. The
 * `contact` and `runExample` helpers are reused by the LDAP tests.
 */
package com.sun.addressbook.wabp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.addressbook.ABFilter;
import com.sun.addressbook.ABSession;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.MissingPropertiesException;
import com.sun.addressbook.example.AddressBookExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class WabpABStoreTest {

    /**
     * Every user gets the same password and proxy login turned off; tests remove or change single
     * keys to produce each case.
     */
    static Properties properties(String user) {
        Properties props = new Properties();
        props.setProperty("ab.host", "localhost");
        props.setProperty("ab.port", "8990");
        props.setProperty("ab.protocol", "http");
        props.setProperty("ab.userName", user);
        props.setProperty("ab.userPassword", "secret");
        props.setProperty("ab.contextURI", "uwc");
        props.setProperty("ab.enableProxyAuth", "false");
        return props;
    }

    static WabpABStore connect(Properties props) throws Exception {
        WabpABStore store = new WabpABStore();
        store.init(new ABSession(props));
        store.connect();
        return store;
    }

    /**
     * Builds a 27-argument Entry with only first name, last name and email set; the fetch tests
     * expect a contact added this way to come back with a cn of the form "Smith, Ann".
     */
    public static Entry contact(String fn, String ln, String em) {
        return new Entry(null, fn, ln, null, em, null, null, null, null, null, null, null, null,
                         null, null, null, null, null, null, null, null, null, null, null, null,
                         null, null);
    }

    @Test
    public void proxyLoginActsForTheUser() throws Exception {
        // The user name has a space and an '&', and the admin password has '=' and '&'; these
        // values must reach the server unchanged for the later plain login to see the same book.
        Properties props = properties("proxied & co");
        // Upper-case "TRUE" turns proxy login on. The user password can then be removed, because
        // init asks for the admin uid and password instead.
        props.setProperty("ab.enableProxyAuth", "TRUE");
        props.setProperty("ab.proxyAdminUid", "admin");
        props.setProperty("ab.proxyAdminPassword", "a=b&c");
        props.remove("ab.userPassword");
        WabpABStore proxy = connect(props);
        AddressBook ab = proxy.openAddressBook(proxy.getAddressBooks()[0]);
        ab.add(contact("Ann", "Smith", "ann@example.com"));

        // A plain login as the same user must list the same books and see the contact the proxy
        // login added.
        WabpABStore user = connect(properties("proxied & co"));
        assertArrayEquals(proxy.getAddressBooks(), user.getAddressBooks());
        Element[] found = user.openAddressBook(user.getAddressBooks()[0]).fetch(new ABFilter());
        assertEquals("Smith, Ann", found[0].getCn());
    }

    @Test
    public void initRefusesMissingOrBadProperties() throws Exception {
        String[] required = {"ab.host", "ab.port", "ab.protocol", "ab.userName",
                             "ab.contextURI", "ab.userPassword"};
        for (int i = 0; i < required.length; i++) {
            Properties props = properties("jo");
            props.remove(required[i]);
            assertInitFails(props, required[i]);
        }
        Properties props = properties("jo");
        // For a port that is not a number, the message ends with the bad value rather than the key
        // name.
        props.setProperty("ab.port", "80a");
        assertInitFails(props, "80a");
        props = properties("jo");
        // Turning on proxy login without an admin uid is refused, and the message names
        // ab.proxyAdminUid.
        props.setProperty("ab.enableProxyAuth", "true");
        assertInitFails(props, "ab.proxyAdminUid");
    }

    private static void assertInitFails(Properties props, String named) throws Exception {
        try {
            new WabpABStore().init(new ABSession(props));
            fail("init accepted properties without " + named);
        } catch (MissingPropertiesException e) {
            // Unlike the LDAP variant, the message must end with the given text, not just contain
            // it.
            assertTrue(e.getMessage(), e.getMessage().endsWith(named));
        }
    }

    @Test
    public void connectListOpenCloseDisconnect() throws Exception {
        Properties props = properties("carol");
        // With the proxy key absent, init treats the login as a plain one that needs the user
        // password.
        props.remove("ab.enableProxyAuth");
        WabpABStore store = new WabpABStore();
        store.init(new ABSession(props));
        assertFalse(store.isConnected());
        store.connect();
        assertTrue(store.isConnected());
        String[] books = store.getAddressBooks();
        assertEquals(1, books.length);
        // The only book listed must be the default book.
        assertEquals(books[0], store.getDefaultAbID());
        AddressBook ab = store.openAddressBook(books[0]);
        assertEquals(books[0], ab.getAbID());
        store.closeAddressBook(ab);
        store.disconnect();
        assertFalse(store.isConnected());
    }

    @Test
    public void exampleListsTheContactsItAdded() throws Exception {
        String printed = runExample(WabpABStore.class.getName(), "example/wabp.properties",
                                    "Zoe:Young:zoe@example.com", "Al:Brown:");
        assertTrue(printed, printed.startsWith("address book: "));
        int brown = printed.indexOf("| Brown, Al | Al | Brown | null");
        int young = printed.indexOf("| Young, Zoe | Zoe | Young | zoe@example.com");
        assertTrue(printed, brown > 0 && young > brown);
    }

    /**
     * @return what the example printed
     */
    public static String runExample(String... args) throws Exception {
        // System.out is swapped for an auto-flushing buffer and restored in finally, so output
        // goes back to the console even if main throws; the captured bytes are decoded with the
        // default charset.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            AddressBookExample.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
