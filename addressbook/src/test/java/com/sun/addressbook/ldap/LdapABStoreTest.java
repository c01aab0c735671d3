/*
 * Checks the LDAP store against an UnboundID in-memory directory that is rebuilt from the seed
 * file before each test and shut down after it. The static helpers are shared with
 * LdapAddressBookTest and carry shared state. `directory` must be started before `properties`
 * runs, because `properties` reads its listen port. `store` holds the last store opened through
 * `connect`, so `stopDirectory` can close its pool. `paburiBusy` is read by a search interceptor
 * to make chosen searches fail. The tests cover init validation, connect and closePool, book
 * creation and the paburi it writes, failed listings, and the example program.
 */
package com.sun.addressbook.ldap;

import static com.sun.addressbook.wabp.WabpABStoreTest.runExample;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.addressbook.ABSession;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.MissingPropertiesException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the store against an in-process directory seeded with example/seed.ldif.
 */
public class LdapABStoreTest {
    /**
     * Replaced by each startDirectory call; `properties` reads its port, so it must not be called
     * before the directory starts.
     */
    static InMemoryDirectoryServer directory = null;
    /**
     * Set only by `connect`, and only after connecting succeeds; stores built with `new` in a test
     * are not recorded and must close their own pools.
     */
    static LdapABStore store = null;
    // while set, the directory answers a search for paburi values with "busy"
    static volatile boolean paburiBusy = false;

    /**
     * A fresh directory for each test keeps created books and written paburi values from leaking
     * into the next test.
     */
    @Before
    public void setUp() throws Exception {
        startDirectory();
    }

    @After
    public void tearDown() throws Exception {
        stopDirectory();
    }

    static void startDirectory() throws Exception {
        // Two base DNs, one for user entries and one for personal books; they match
        // ab.ldap.dirSearchBase and ab.ldap.pabSearchBase in `properties`.
        InMemoryDirectoryServerConfig config =
            new InMemoryDirectoryServerConfig("o=example", "o=pab");
        // The bind DN and password the store logs in with; the wrong-password test depends on this
        // being the only password accepted for it.
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 lets the system pick a free port on the loopback address, which `properties`
        // later reads back through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so the pab object class and paburi attribute
        // are accepted without definitions.
        config.setSchema(null);
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request)
                throws LDAPException {
                // Only searches that name paburi in their requested attributes fail, and only
                // while the flag is set, so other store traffic still works during the failure
                // test.
                if (paburiBusy && request.getRequest().getAttributeList().contains("paburi")) {
                    throw new LDAPException(ResultCode.BUSY);
                }
            }
        });
        directory = new InMemoryDirectoryServer(config);
        // With clear set to true, any existing entries are removed before the import; the path is
        // relative to the working directory.
        directory.importFromLDIF(true, "example/seed.ldif");
        directory.startListening();
    }

    static void stopDirectory() throws Exception {
        // The pool is closed only if still connected, because a test may already have closed it
        // itself.
        if (store != null && store.isConnected()) {
            store.closePool();
        }
        store = null;
        // The flag is static, so it is reset here in case a failing test left it set.
        paburiBusy = false;
        // Passing true also closes any client connections still open.
        directory.shutDown(true);
    }

    /**
     * Builds a complete, valid property set for the given user; tests remove or overwrite single
     * keys to produce each failure case.
     */
    static Properties properties(String user) {
        Properties props = new Properties();
        props.setProperty("ab.host", "localhost");
        props.setProperty("ab.port", Integer.toString(directory.getListenPort()));
        props.setProperty("ab.ldap.authId", "cn=Directory Manager");
        props.setProperty("ab.ldap.authPw", "secret");
        props.setProperty("ab.ldap.dirSearchBase", "o=example");
        props.setProperty("ab.ldap.pabSearchBase", "o=pab");
        props.setProperty("ab.userName", user);
        return props;
    }

    /**
     * Runs init then connect, and records the store for `stopDirectory` only once both have
     * succeeded.
     */
    static LdapABStore connect(Properties props) throws Exception {
        LdapABStore ldapStore = new LdapABStore();
        ldapStore.init(new ABSession(props));
        ldapStore.connect();
        store = ldapStore;
        return ldapStore;
    }

    @Test
    public void initRefusesMissingOrBadProperties() throws Exception {
        // Removes each required key in turn from an otherwise valid set; init must throw
        // MissingPropertiesException whose message names that key.
        String[] required = {"ab.host", "ab.port", "ab.ldap.authId", "ab.ldap.authPw",
            "ab.ldap.dirSearchBase", "ab.ldap.pabSearchBase", "ab.userName"};
        for (int i = 0; i < required.length; i++) {
            Properties props = properties("jdoe");
            props.remove(required[i]);
            assertInitFails(props, required[i]);
        }
        Properties props = properties("jdoe");
        // An empty port is refused like a missing one, and the message names the key.
        props.setProperty("ab.port", "");
        assertInitFails(props, "ab.port");
    }

    private static void assertInitFails(Properties props, String named) throws Exception {
        try {
            new LdapABStore().init(new ABSession(props));
            fail("init accepted properties without " + named);
        } catch (MissingPropertiesException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(named));
        }
    }

    @Test
    public void connectChecksHostAndPasswordAndClosePoolDisconnects() throws Exception {
        // A wrong password and a port other than the directory's must both make connect throw
        // ABStoreException and leave the store disconnected.
        Properties props = properties("jdoe");
        props.setProperty("ab.ldap.authPw", "wrong");
        assertConnectFails(props);
        props = properties("jdoe");
        props.setProperty("ab.port", "1");
        assertConnectFails(props);

        props = properties("jdoe");
        // A non-numeric pool minimum and an empty timeout must not stop init or connect.
        props.setProperty("ab.ldap.connPoolMin", "none");
        props.setProperty("ab.ldap.timeout", "");
        LdapABStore ldapStore = new LdapABStore();
        ldapStore.init(new ABSession(props));
        // init alone opens no connection; only connect does.
        assertFalse(ldapStore.isConnected());
        ldapStore.connect();
        assertTrue(ldapStore.isConnected());
        ldapStore.closePool();
        assertFalse(ldapStore.isConnected());
    }

    private static void assertConnectFails(Properties props) throws Exception {
        LdapABStore ldapStore = new LdapABStore();
        ldapStore.init(new ABSession(props));
        try {
            ldapStore.connect();
            // Closes the pool if connect unexpectedly succeeds, so fail does not leave connections
            // open.
            ldapStore.closePool();
            fail("connected with " + props);
        } catch (ABStoreException e) {
            assertFalse(ldapStore.isConnected());
        }
    }

    @Test
    public void firstListingCreatesTheBookAndLaterOnesFindIt() throws Exception {
        // The first listing for asmith creates one book and stores a paburi on the user's entry,
        // pointing at a container under o=pab; the book entry is named un=<id> in that container.
        String[] created = connect(properties("asmith")).getAddressBooks();
        assertEquals(1, created.length);
        String pabUri = directory.getEntry("uid=asmith,ou=People,o=example")
            .getAttributeValue("paburi");
        assertEquals("ldap://localhost:" + directory.getListenPort()
            + "/ou=asmith,ou=People,o=example, o=pab", pabUri);
        assertTrue(directory.getEntry("un=" + created[0] + ",ou=asmith,ou=People,o=example,o=pab")
            .hasObjectClass("pab"));
        // A second listing on the same store must return the same id rather than create another
        // book.
        assertArrayEquals(created, store.getAddressBooks());

        // This store is initialised but never connected, and with ab.domain set to "example" it
        // must still list the same book.
        LdapABStore again = new LdapABStore();
        Properties props = properties("asmith");
        props.setProperty("ab.domain", "example");
        again.init(new ABSession(props));
        assertArrayEquals(created, again.getAddressBooks());

        // The same user under another domain must get a different first book id.
        props.setProperty("ab.domain", "elsewhere");
        LdapABStore elsewhere = new LdapABStore();
        elsewhere.init(new ABSession(props));
        assertNotEquals(created[0], elsewhere.getAddressBooks()[0]);
    }

    @Test(timeout = 20000)
    public void failedListingsKeepThePaburiAndGiveBackTheirConnections() throws Exception {
        // a pool of its own, of two connections, under another host name
        Properties props = properties("asmith");
        // The numeric loopback address reaches the same server under a host string other than
        // "localhost", with a pool limited to two connections.
        props.setProperty("ab.host", InetAddress.getLoopbackAddress().getHostAddress());
        props.setProperty("ab.ldap.connPoolMin", "1");
        props.setProperty("ab.ldap.connPoolMax", "2");
        LdapABStore asmith = new LdapABStore();
        asmith.init(new ABSession(props));
        asmith.connect();
        String[] created = asmith.getAddressBooks();
        String pabUri = directory.getEntry("uid=asmith,ou=People,o=example")
            .getAttributeValue("paburi");

        // While the flag is set, asmith's listings fail on the paburi search. Two failures in a
        // row against a pool of two would use up the pool if connections were not returned, and
        // the next listing would then hang until the test's timeout.
        paburiBusy = true;
        assertListingFails(asmith);
        assertListingFails(asmith);
        paburiBusy = false;
        // Turns the busy flag off, then lists twice as user "nobody" through the same host and
        // pool settings; each listing must fail.
        props.setProperty("ab.userName", "nobody");
        LdapABStore nobody = new LdapABStore();
        nobody.init(new ABSession(props));
        assertListingFails(nobody);
        assertListingFails(nobody);

        // After four failures asmith must still list the same book, and the stored paburi must be
        // unchanged.
        assertArrayEquals(created, asmith.getAddressBooks());
        assertEquals(pabUri, directory.getEntry("uid=asmith,ou=People,o=example")
            .getAttributeValue("paburi"));
        asmith.closePool();
    }

    /**
     * Only ABStoreException counts as the expected failure; any other exception escapes and fails
     * the test.
     */
    private static void assertListingFails(LdapABStore ldapStore) throws Exception {
        try {
            ldapStore.getAddressBooks();
            fail("listed the books while the directory failed");
        } catch (ABStoreException e) {
        }
    }

    @Test
    public void exampleListsTheContactsItAdded() throws Exception {
        // The example reads its settings from a file path, so the valid properties are written to
        // a temporary file.
        File file = File.createTempFile("ldap", ".properties");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        properties("jdoe").store(out, null);
        out.close();

        // Arguments are the store class name, the properties path, then one fn:ln:em triple per
        // contact to add.
        String printed = runExample(LdapABStore.class.getName(), file.getPath(),
                                    "Zoe:Young:zoe@example.com", "Al:Brown:al@example.com");
        assertTrue(printed, printed.startsWith("address book: AddressBook"));
        int brown = printed.indexOf("| Brown, Al | Al | Brown | al@example.com");
        int young = printed.indexOf("| Young, Zoe | Zoe | Young | zoe@example.com");
        // Requires both rows to appear after the header line and Brown before Young, so the
        // listing is sorted rather than in insertion order.
        assertTrue(printed, brown > 0 && young > brown);
        assertFalse(store != null && store.isConnected());
    }
}
