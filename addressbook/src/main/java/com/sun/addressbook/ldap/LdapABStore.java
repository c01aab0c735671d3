package com.sun.addressbook.ldap;

import com.sun.addressbook.ABDebug;
import com.sun.addressbook.ABSession;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.MissingPropertiesException;
import com.sun.addressbook.OperationNotSupportedException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPRebind;
import netscape.ldap.LDAPRebindAuth;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPv2;
import netscape.ldap.util.ConnectionPool;

/**
 * Ldap implementation of addressbook store interface.
 *
 */

/* This class knows the strcuture of the LDAP server in which
 * the address books exist.
 * It helps to create and open address books
 */
public class LdapABStore extends ABStore {

    private static Hashtable connPoolTable = new Hashtable();
    private static long lastPabTimeStamp = 0L;
    private String ldapServer = null;
    private int ldapPort = -1;
    private String ldapPortStr = null;
    private String authId = null;
    private String authPw = null;
    private String dirSearchBase = null;
    private String fullPabSearchBase = null;
    private String pabSearchBase = null;
    private String user = null;
    // defaulted to "" in init() when not configured
    private String domain =  null;
    private int min = 5;
    private int max = 20;
    private int ldapTimeout = 10000;

    // pab id language
    private String pabLang = "en";

    /**
     * Constructor of the class
     */
    public LdapABStore() {
    }

    /**
     * Returns the full pab search base
     *
     * @return String
     */
    protected String getFullPabSearchBase() {
        return fullPabSearchBase;
    }

    /**
     * Returns the pab language
     *
     * @return String
     */
    protected String getPabLang() {
        return pabLang;
    }

    /**
     * Initializes the adressbook store object. Called for the first time.
     * The code will invoke ABSession.getProperty(String) to
     * retrieve the value of the config data
     *
     * @param session, instance of ABSession
     *
     * @exception ABStoreException, if any problems occur in getting config values.
     */
    @Override
    public void init(ABSession session)
        throws MissingPropertiesException, ABStoreException {
        // get LDAP connection setup Strings

        this.session = session;

        // the Ldap server to connect to
        ldapServer = session.getProperty("ab.host");
        if (ldapServer == null) {
            throw new MissingPropertiesException(
                    "Failed to setup the LdapABStore: Property ab.host missing");
        }

        // port number to use when connecting to the ldapServer
        ldapPortStr = session.getProperty("ab.port");
        if (ldapPortStr == null) {
            throw new MissingPropertiesException(
                    "Failed to setup the LdapABStore: Property ab.port missing");
        } else {
            // Any parse failure, including an empty string, is reported as a missing property so
            // that init fails early.
            try {
                ldapPort = Integer.parseInt(ldapPortStr);
            } catch (Exception e) {
                throw new MissingPropertiesException(
                        "Failed to setup the LdapABStore: Property ab.port should be an integer");
            }
        }

        // the DN to authenticate as when connecting to the ldapServer
        authId = session.getProperty("ab.ldap.authId");
        if (authId == null) {
            throw new MissingPropertiesException(
                    "Failed to setup the LdapABStore: Property ab.ldap.authId missing");
        }

        // the clear text password to use when connecting to the ldapServer
        authPw = session.getProperty("ab.ldap.authPw");
        if (authPw == null) {
            throw new MissingPropertiesException(
                    "Failed to setup the LdapABStore: Property ab.ldap.authPw missing");
        }

        // This will be used to get the DN of user logged in
        dirSearchBase = session.getProperty("ab.ldap.dirSearchBase");
        if (dirSearchBase == null) {
            throw new MissingPropertiesException(
                    "Failed to setup the LdapABStore: Property ab.ldap.dirSearchBase missing");
        }

        // LDAP search base for address book entries
        pabSearchBase = session.getProperty("ab.ldap.pabSearchBase");
        if (pabSearchBase == null) {
            throw new MissingPropertiesException(
                    "Failed to setup the LdapABStore: Property ab.ldap.pabSearchBase missing");
        }

        // user's user ID
        user = session.getProperty("ab.userName");
        if (user == null) {
            throw new MissingPropertiesException(
                    "Failed to setup the LdapABStore: Property ab.userName missing");
        }

        // AddressBook id language
        pabLang = session.getProperty("ab.ldap.lang");
        if (pabLang == null) {
            ABDebug.logWarning("Missing/Incorrect property ab.ldap.lang. " +
                      "Setting default");
            pabLang = "en";
        }

        domain = session.getProperty("ab.domain");
        if (domain == null) {
            ABDebug.logWarning("Missing/Incorrect property ab.domain. " +
                      "Assuming default domain");
            domain = "";
        }

        // Integer.parseInt(null) throws, so a missing value and a non-numeric one both fall back
        // to the default.
        try {
            min = Integer.parseInt(session.getProperty("ab.ldap.connPoolMin"));
        } catch(Exception e) {
            // set to default
            ABDebug.logWarning("Missing/Incorrect value ab.ldap.connPoolMin." +
                      "Setting default");
            min = 5;
        }

        try {
            max = Integer.parseInt(session.getProperty("ab.ldap.connPoolMax"));
        } catch(Exception e) {
            // set to default
            ABDebug.logWarning("Missing/Incorrect value ab.ldap.connPoolMax." +
                      "Setting default");
            max = 20;
        }

        // The value is in whatever units the TIMELIMIT option expects; the default of 10000 is
        // applied when the property is missing or not a number.
        try {
            ldapTimeout =
                Integer.parseInt(session.getProperty("ab.ldap.timeout"));
        } catch(Exception e) {
            // set to default
            ABDebug.logWarning("Missing/Incorrect value ab.ldap.timeout." +
                      "Setting default");
            ldapTimeout = 10000;
        }
    }


    // connect to LDAP Server
    /**
     * Connects to the backend store for the operations on the address book
     *
     * @exception ABStoreException, if any problems occur in creating the
     *                              connection pool
     */
    @Override
    public void connect() throws ABStoreException {

                LDAPConnection ld = null;

                // One pool per host name, shared by all instances through the static table. The
                // first store to connect fixes the port, credentials and pool sizes for that host;
                // later settings for the same host are ignored.
                if (connPoolTable.get(ldapServer) == null) {
                    ConnectionPool cp = null;
                    try {
                    ld = makeConnection(ldapServer, ldapPort, authId ,
                         authPw, ldapTimeout);
                    // make a pool
                    cp = new ConnectionPool(min, max, ld);

                    // place the pool in the table, keyed by the ldap server; a store that
                    // loses a race for the same host destroys its own pool
                    if (connPoolTable.putIfAbsent(ldapServer, cp) != null) {
                        cp.destroy();
                    }
                    } catch (LDAPException ldapE) {
                        ABDebug.logError("Could not create connection pool");
                        throw new ABStoreException(ldapE.getMessage());
                    }
                }
    }

    /**
     * Close the connection pool
     *
     * @exception ABStoreException, if any problems occur in destroying the
     *                              connection pool
     */
    public void closePool() throws ABStoreException {
        // Throws NullPointerException if no pool exists for this host, for example when closePool
        // is called twice.
        ConnectionPool cp = (ConnectionPool) connPoolTable.get(ldapServer);
        cp.destroy();
        // Removing the entry lets a later connect() build a fresh pool for the same host.
        connPoolTable.remove(ldapServer);
    }

    /**
     * Disconnects from the backend store
     *
     * @exception ABStoreException, if any problems occur in disconnecting
     *                              from the store
     */
    @Override
    public void disconnect() throws ABStoreException {
        // disconnect has no implementation here.
        // the connection pool is destroyed by closePool()
    }

    /**
     * Checks whther it is connected to the backend store or not
     *
     * @return boolean, true if already connected. Otherwise false.
     *
     * @exception ABStoreException, if any problems occur in getting connected
     *                              status
     */
    @Override
    public boolean isConnected() throws ABStoreException {
        // Borrowing and returning a connection is the whole check. It is true whenever a pool
        // exists and hands out a connection, without contacting the server.
        LDAPConnection ld = LDAPConnect();
        if (ld != null) {
            LDAPClose(ld);
            return true;
        } else {
            return false;
        }
    }

    /*
     * based on the user id, domain and the user logged in, the pabSearchBase
     * of the user is created.
     *
     * @return String pabSearchBase for the user
     * @exception ABStoreException, if no ldap connection can be obtained
     */

    private String getPabSearchBase() throws ABStoreException  {
        String searchFilter = "";
        LDAPConnection ld = LDAPConnect();
        if (ld == null) {
            String msg =
                "LdapABStore.getPabSearchBase():failed to get ldapconnection from pool";
            ABDebug.logWarning(msg);
            throw new ABStoreException(msg);
        }
        // this may bring one or more user entries.
        ABDebug.logMessage("LDAPABStore.getPabSearchBase(): domain=" + domain);
        // An empty domain means no domain was configured (see init). The filter then matches on
        // uid alone and may return entries from several domains.
        if (domain.equals("")) {
            searchFilter = "uid=" + escapeFilterValue(user);
        } else {
            // The domain is escaped, so a '*' inside it is matched literally. Only the added
            // leading and trailing '*' act as wildcards around the domain text.
            searchFilter = "(&(uid=" + escapeFilterValue(user) + ")(pabURI=*"
                + escapeFilterValue(domain) + "*))";
        }
        // A failed search throws, so that callers do not take it for a user without a book.
        LDAPSearchResults paburiSearchResults = null;
        String[] searchAttrPaburi = { "paburi" } ;
        String newSearchBase = null;
        ABDebug.logMessage("LDAPABStore.getPabSearchBase(): dirSearchBase=" + dirSearchBase);
        ABDebug.logMessage("LDAPABStore.getPabSearchBase(): scope=" + LDAPv2.SCOPE_SUB);
        ABDebug.logMessage("LDAPABStore.getPabSearchBase(): searchFilter=" + searchFilter);
        try {
            paburiSearchResults = ld.search(dirSearchBase,
                                        LDAPv2.SCOPE_SUB, searchFilter,
                                        searchAttrPaburi, false);
        } catch (LDAPException ldapE) {
            String msg = "LdapABStore.getPabSearchBase():  Cannot locate " +
                user + "'s ldap entry:  " ;
            ABDebug.logWarning(msg);
            LDAPClose(ld);
            throw new ABStoreException(msg + ldapE.getMessage());
        }
        if (paburiSearchResults != null) {
            // Exactly one entry: its first paburi value is taken without checking the domain. Zero
            // results also fall through to the loop branch below, which then finds nothing and
            // returns null.
            if (paburiSearchResults.getCount() == 1) {
                ABDebug.logMessage("LdapABStore.connect(): searchResult is one");
                try {
                    LDAPEntry tmp = paburiSearchResults.next();
                    // An entry without a paburi attribute makes getAttribute return null. The
                    // resulting exception is caught below and turns into a null search base.
                    Enumeration stringValues = tmp.getAttribute("paburi").getStringValues();
                    String pabUri = (String) stringValues.nextElement();

                    // get the pabsearch base from paburi.
                    int idx = pabUri.indexOf("/ou=");
                    newSearchBase = pabUri.substring(idx + 1);
                    ABDebug.logMessage(
                        "LdapABStore.getPabSearchBase(): Pab search base = "
                        + newSearchBase);

                } catch (Exception e) {
                    ABDebug.logError(
                        "LdapABStore.getPabSearchBase(): Unable to find paburi for user=" +
                        user);
                    newSearchBase = null;
                }
            } else {
                    ABDebug.logMessage("LdapABStore.getPabSearchBase(): searchResult is more than one");
                    try {
                        while (paburiSearchResults.hasMoreElements() == true) {
                            LDAPEntry tmp = paburiSearchResults.next();
                            Enumeration stringValues =
                                tmp.getAttribute("paburi").getStringValues();
                            String pabUri = (String) stringValues.nextElement();
                            // get the pabsearch base from paburi.

                            int idx = pabUri.indexOf("/ou=");

                            // Same slicing as in the single-result branch: the text after "/ou="
                            // with the slash removed, or the full value when the marker is
                            // missing.
                            String tmpnewSearchBase = pabUri.substring(idx +1);

                            // take the first search base belonging to the domain
                            if ( tmpnewSearchBase.indexOf(domain) != -1) {
                                newSearchBase = tmpnewSearchBase;
                                ABDebug.logMessage(
                                    "LdapABStore.connect(): Pab search base = "
                                    + newSearchBase);

                                break;

                            } else {
                            ABDebug.logMessage(
                                    "LdapABStore.connect():tmp Pab search base = "
                                     + tmpnewSearchBase);
                            }
                         }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ABDebug.logError(
                            "LdapABStore.getUserAddressBook(): Unable to find paburi for user=" +
                            user);
                        newSearchBase = null;
                    }

            }
        }
        // The borrowed connection goes back to the pool on every exit path, including the null
        // result.
        LDAPClose(ld);
        return newSearchBase;
    }

    // Returns the ids of the user's address books.
    //
    // The pab search base is taken from the paburi attribute of the user's
    // ldap entry. All entries with objectclass pab below it are collected
    // using the attribute 'un'.
    // If no pab search base is found, a new address book is created.

    /**
     * Returns the list of ids of address books matching the search criteria
     *
     * @return String[]
     */
    @Override
    public String[] getAddressBooks()
        throws ABStoreException, OperationNotSupportedException {

        LDAPSearchResults abIdSearchResults = null;
        String searchFilter = null;
        // make a list of address books
        ArrayList abIDs = new ArrayList();

        String newSearchBase = getPabSearchBase();

        // A null base means the user has no usable paburi yet. The else branch creates one, so
        // this method never returns an empty array for that case.
        if (newSearchBase != null) {
            // Borrowed only here, so a failed lookup or createAB holds no connection of this method.
            LDAPConnection ld = LDAPConnect();
            // Stored on the instance so that getFullPabSearchBase reflects the location of the
            // books just listed.
            fullPabSearchBase = newSearchBase;
            // search for all entries with objecclass pab
            ABDebug.logMessage(
                "LdapABStore.getAddressBooks(): Setting fullPabSearchBase to " +
            fullPabSearchBase);

            searchFilter = "objectclass=pab";
            String[] searchAttr = { "un" };
            try {
                abIdSearchResults =
                    ld.search(fullPabSearchBase, LDAPv2.SCOPE_SUB,
                              searchFilter, searchAttr, false);

            } catch (LDAPException ldapE) {
                ABDebug.logError(
                    "LdapABStore.getAddressBooks(): Unable to get address book for " +
                    user);
                abIdSearchResults = null;
                LDAPClose(ld);
                throw new ABStoreException(
                    "LdapABStore.getAddressBooks(): Unable to get address book for " + user);
            }

            if (abIdSearchResults != null) {

                    try {
                        while (abIdSearchResults.hasMoreElements() == true) {
                            LDAPEntry tmp = abIdSearchResults.next();
                                     Enumeration enumeration =
                                         tmp.getAttribute("un").getStringValues();


                            abIDs.add((String)enumeration.nextElement());


                        }
                    } catch (Exception e) {
                        String msg =
                            "LdapABStore.getAddressBooks(): ERROR: " +
                            "Cannot find user address book at the location specified in paburi." +
                            e;
                        ABDebug.logError(msg);
                        LDAPClose(ld);
                        throw new ABStoreException(msg);
                    }
            }
            LDAPClose(ld);
        } else {
            // none found, create one
            abIDs.add(createAB());

        }

        return (String[]) abIDs.toArray(new String[abIDs.size()]);
    }

    /**
     * Returns the default address book id of the user
     *
     * @return String, user's default address book id
     *
     * @exception ABStoreException, if any problems in obtaining the id.
     */
    protected String getDefaultAbID() throws ABStoreException {
            try {
                // Index 0 is the first book found, or the one just created. A lookup that finds
                // books gives no defined order among them.
                return getAddressBooks()[0];
            } catch(Exception e) {
                throw new ABStoreException(e.getMessage());
            }
    }

    // open an address book specified by abID
    /**
     * Opens the address book for the given address book id
     *
     * @param abID, address book id
     * @return AddressBook, instance of AddressBook
     *
     * @exception ABStoreException, if the open fails
     */
    @Override
    public AddressBook openAddressBook (String abID) throws ABStoreException {
        ABDebug.logMessage("LdapABStore.openAddressBook() abID=" + abID);
        // No directory access happens here. The book keeps this store for later connections.
        return new LdapAddressBook(this, abID);
    }


    /**
     * Closes the address book for the given address book id
     *
     * @param ab, instance of AddressBook
     *
     * @exception ABStoreException, if the close fails
     */
    @Override
    public void closeAddressBook (AddressBook ab) throws ABStoreException {
        // Only clears the local parameter. The caller's reference and the pool are not affected.
        ab = null;
    }

    // Creates a new address book for the user:
    // 1. locate the user's dn in the directory
    // 2. create an ou for the user below the pab search base
    // 3. add an address book entry in that ou
    // 4. set the paburi field of the user entry
    /**
     * Creates a new address book for the user.
     *
     * @return String, id of the newly created default address book
     *
     * @exception ABStoreException, if the creation fails
     */
    public String createAB() throws ABStoreException {
        String abID = null;
        String pabURL ;
        LDAPConnection ld = LDAPConnect();
        LDAPSearchResults userDNSearchResults = null;
        String userDN = null;

        String[] searchAttrDN = { "dn" } ;
        String searchFilter = "uid=" + escapeFilterValue(user);
            if (ld == null) {
                String msg =
                    "LdapABStore.connect():  failed to get ldap connection from pool";
                ABDebug.logWarning(msg);
                return null;
            }

            try {
                userDNSearchResults = ld.search(dirSearchBase,
                                               LDAPv2.SCOPE_SUB, searchFilter,
                                               searchAttrDN, false);
            } catch (LDAPException ldapE) {
                String msg = "LdapABStore.createAB():  Cannot locate " + user +
                    "'s ldap entry in searchbase:  " + dirSearchBase ;
                ABDebug.logWarning(msg);
                LDAPClose(ld);
                throw new ABStoreException("LdapABStore.createAB: Creation "+
                    "of address book failed: User doesnt exist in the directory");
            }
            String searchBaseFromUserDN = null;
            ABDebug.logMessage("LdapABStore.createAB():  user dn search results size = " +
            userDNSearchResults.getCount());
            if (userDNSearchResults != null) {
                    try {
                            LDAPEntry tmp = userDNSearchResults.next();
                            ABDebug.logMessage("ldap entry = " + tmp);
                            userDN = tmp.getDN();


                    // Starts at the first "ou=" in the user's DN. With "uid=jo,ou=People,o=x" this
                    // gives "ou=People,o=x". A DN without "ou=" gives substring(-1), which is
                    // caught as a failure.
                    int idx = userDN.indexOf("ou=");
                    searchBaseFromUserDN = userDN.substring(idx);
                } catch (Exception e) {
                    String msg = "LdapABStore.createAB():  Cannot locate user = "+ user +
                    " in directory" ;
                    ABDebug.logError(msg);
                    LDAPClose(ld);
                    throw new ABStoreException(msg);
                }
            }
            if (searchBaseFromUserDN == null) {
                LDAPClose(ld);
                throw new ABStoreException("LdapABStore.createAB():  Error in user's " + user +
                    " entry in directory = ");
            }
            // Nests the user's organisational path under the configured pab base. The per-user ou
            // is then put in front of it.
            String searchBase =  searchBaseFromUserDN + ", " + pabSearchBase;
            fullPabSearchBase = "ou=" + user  + "," + searchBase;
            ABDebug.logMessage("search base = " + fullPabSearchBase);
            String dn = null;
            // create the userou
            try {
                String[] objClass = { "top", "organizationalunit" };

                LDAPAttributeSet attrs = new LDAPAttributeSet();
                attrs.add(new LDAPAttribute("objectclass", objClass));
                attrs.add(new LDAPAttribute("ou", user));
                // A failure here is only logged, because the ou may already exist from an earlier
                // attempt. The pab entry below is still added under it.
                dn = fullPabSearchBase;
                LDAPEntry pabEntry = new LDAPEntry(dn, attrs);
                ld.add(pabEntry);
            } catch (Exception e) {
                ABDebug.logWarning(
                    "LdapABStore.createAB(): Address book creation failed while " +
                    "creating dn = " + dn + ": " + e);

            }
             try {
                String[] objClass = { "top", "pab" };

                LDAPAttributeSet attrs = new LDAPAttributeSet();
                // The timestamp suffix keeps the "un" RDN distinct across creations. Building the
                // dn below depends on this.
                abID = "AddressBook" + pabTimeStamp();
                attrs.add(new LDAPAttribute("objectclass", objClass));
                attrs.add(new LDAPAttribute("cn", "Address Book"));
                attrs.add(new LDAPAttribute("un", abID));
                dn = "un=" + abID + "," + fullPabSearchBase;
                LDAPEntry pabEntry = new LDAPEntry(dn, attrs);
                ld.add(pabEntry);

            } catch (Exception e) {
                ABDebug.logWarning(
                    "LdapABStore.createAB():Address book creation failed while " +
                    "creating entry " + dn + ": " + e);
                // If the pab entry fails, a null id is returned, but the paburi update below is
                // still attempted.
                abID = null;
            }

            // try putting the pab entry at the user dn
            try {
                // The user entry found by the search above.
                dn = userDN;
                // The string form of the port, not the parsed int, is embedded, so the URL keeps
                // the configured text.
                pabURL = "ldap://" + ldapServer + ":" + ldapPortStr;
                    String newpabUri = pabURL + "/" + fullPabSearchBase;

                LDAPModificationSet mods = new LDAPModificationSet();

                // REPLACE overwrites any existing paburi values, so later lookups see only this
                // location.
                mods.add(LDAPModification.REPLACE,
                    new LDAPAttribute("paburi", newpabUri ));
                ld.modify(dn, mods);
                } catch (Exception e) {
                ABDebug.logWarning(
                "LdapABStore.createAB():Address book creation failed while " +
                "adding paburi field to user " + user );
                // The address book entry may already exist at this point, but a null id is still
                // reported.
                abID = null;


            }

             LDAPClose(ld);
             return abID;
    }

    //************
    // private methods specific to LdapABStore
    //************

    // escape characters with special meaning in an LDAP search filter value
    static String escapeFilterValue(String value) {
        StringBuffer sb = new StringBuffer();
        // Throws on a null value. Callers pass user and domain, which init has already checked or
        // defaulted, and the values of LdapABSearchTerm and LdapAddressBook.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Backslash is escaped first in the switch order of checks, so the escapes
                // produced for the other characters are not escaped again. For example, "a*b"
                // becomes "a\2ab".
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // extend the rebind interface to accept an Id and pw, so that
    // referred hosts are bound with the same credentials.
    private LDAPRebind getRebind(final String authId, final String authPw) {

        // The referral rebind supplies the same bind DN and password for every referred host and
        // port.
        return new LDAPRebind() {
            private String authDN = "";
            private String authPwd = "";
            {
                authDN = authId; authPwd = authPw;
            }

            public LDAPRebindAuth getRebindAuthentication(String host,
                                                          int port) {
                return new LDAPRebindAuth(authDN, authPwd);
            }
        };
    }

    // create a connection to an ldap server and return it
    private LDAPConnection makeConnection(String host, int port,
        String authId, String authPw, int timeout) throws LDAPException {
        LDAPConnection ld = new LDAPConnection ();

        try {
            // TIMELIMIT bounds the search time on the server side in this library; the
            // ab.ldap.timeout value is passed through unchanged.
            ld.setOption (LDAPv2.TIMELIMIT, Integer.valueOf(timeout));
            ld.connect (host, port, authId, authPw);
        /*
         * Extend the default rebind implementation to provide
         * authenticated id/pw to connect to a referred host.
         */
            LDAPRebind x_rebind = getRebind(authId, authPw);

            // Referrals are followed automatically using the rebind above, so searches may
            // transparently reach other servers.
            ld.setOption (ld.REFERRALS, Boolean.TRUE);
            ld.setOption (ld.REFERRALS_REBIND_PROC, x_rebind);
            ABDebug.logMessage("LdapABStore.makeConnection():SET ldap referrals to TRUE ");

        } catch (Exception e) {
           String msg =
               "LdapABStore.makeConnection(): Error while creating " +
               "connection: Invalid ldap host/port or admin credentials";
           ABDebug.logError(msg);
           // Every failure, including a bad timeout option, surfaces as this one message. The
           // cause is not kept.
           throw new LDAPException(msg);
        }
        return ld;
    }

    // get an LDAP Connection. Caller will invoke close to return it to the pool
    /**
     * Gets a connection from the connection pool
     *
     * @return LDAPConnection
     */
    LDAPConnection LDAPConnect() {
        // Returns null before connect() or after closePool(). Callers must then not use the
        // connection.
        ConnectionPool cp = (ConnectionPool) connPoolTable.get(ldapServer);
        if (cp == null) {
            return null;
        }
        return cp.getConnection();
        }

    // return an LDAP Connection object to the pool
    void LDAPClose(LDAPConnection ld) {
        // Returns the connection to the current pool for this host. If the pool was closed in
        // between, the connection is not handed back anywhere.
        ConnectionPool cp = (ConnectionPool) connPoolTable.get(ldapServer);
        if (cp != null)
            cp.close(ld);
    }

    // unique, increasing id in seconds since a fixed epoch
    private static synchronized String pabTimeStamp() {
        // Seconds since a fixed offset, not since the Unix epoch. Ids built from this value are
        // only comparable with other ids from this method.
        long current = (System.currentTimeMillis() / 1000L) - 915170400L;

        // Keeps ids strictly increasing. Two calls in the same second give, for example, 500 and
        // then 501, not 500 twice. A clock that moves backwards also still yields a larger value.
        if (current > lastPabTimeStamp) {
            lastPabTimeStamp = current;
        } else {
            lastPabTimeStamp++;
        }
        return Long.toString(lastPabTimeStamp);

    }

}
