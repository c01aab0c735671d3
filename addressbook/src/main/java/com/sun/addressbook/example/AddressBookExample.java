/*
 * Runs a store through the order of calls it needs. The store class named on the command line is
 * created by reflection, given the properties file through init(), connected and asked for its
 * book ids. The first book is opened, each remaining argument becomes a new contact, and the
 * contacts are fetched back sorted and printed before the book is closed and the store
 * disconnected.
 */
package com.sun.addressbook.example;

import com.sun.addressbook.ABFilter;
import com.sun.addressbook.ABSession;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.ldap.LdapABStore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Does a caller's part: creates a store, connects, adds contacts to the first address book and
 * lists the book's entries sorted by display name.
 *
 * Usage: AddressBookExample storeClass propertiesFile first:last:email...
 */
public class AddressBookExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: AddressBookExample storeClass propertiesFile " +
                               "first:last:email...");
            System.exit(2);
        }
        Properties props = new Properties();
        InputStream in = new FileInputStream(args[1]);
        props.load(in);
        in.close();

        // The named class must extend ABStore and have a no-argument constructor, which
        // newInstance() runs.
        ABStore store = (ABStore) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        store.init(new ABSession(props));
        store.connect();

        String[] abIDs = store.getAddressBooks();
        for (int i = 0; i < abIDs.length; i++) {
            System.out.println("address book: " + abIDs[i]);
        }
        AddressBook ab = store.openAddressBook(abIDs[0]);
        for (int i = 2; i < args.length; i++) {
            // The limit -1 keeps trailing empty parts, so "Ann::" gives three parts and contact[2]
            // exists; with no limit it would give just one part.
            String[] contact = args[i].split(":", -1);
            for (int j = 0; j < contact.length; j++) {
                // an empty part is a field not given
                contact[j] = (contact[j].length() == 0) ? null : contact[j];
            }
            // Only fn, ln and em are set; un stays null because the store assigns it, and cn stays
            // null so LdapAddressBook.add builds one such as "Smith, Ann".
            ab.add(new Entry(null, contact[0], contact[1], null, contact[2], null, null, null,
                             null, null, null, null, null, null, null, null, null, null, null,
                             null, null, null, null, null, null, null, null));
        }

        ABFilter filter = new ABFilter();
        // Type 1 asks for contacts only, and the default sort order of 1 makes the sort by display
        // name ascending.
        filter.setElementType(1);
        filter.setSortBy("cn");
        Element[] elements = ab.fetch(filter);
        for (int i = 0; i < elements.length; i++) {
            Entry entry = (Entry) elements[i];
            System.out.println(entry.getUn() + " | " + entry.getCn() + " | " + entry.getFn() +
                               " | " + entry.getLn() + " | " + entry.getEm());
        }
        store.closeAddressBook(ab);
        store.disconnect();
        if (store instanceof LdapABStore) {
            // the pool's connections would keep the JVM running
            ((LdapABStore) store).closePool();
        }
    }
}
