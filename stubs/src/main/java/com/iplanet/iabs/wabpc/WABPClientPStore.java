/*
 * Stand-in for the WABP client library's WABPClientPStore, which is not available. Instead of
 * talking to an address book server over WABP, it is a small working server held in this
 * process: each user's books live in memory for the life of the JVM, so a later connect of the
 * same user sees them.
 */
package com.iplanet.iabs.wabpc;

import com.iplanet.iabs.iabsapi.Book;
import com.iplanet.iabs.iabsapi.PStoreException;
import com.iplanet.xslui.xslutil.XPathTools;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A connection of one user to the address book server. The books belong to the proxyauth user
 * of the login URL when it names one, else to its username. A new user starts with one default
 * book of type "abook". Each book holds abperson and group elements keyed by their entry id.
 */
public class WABPClientPStore {
    private static final String LOGIN = "/wabp/login.wabp?";
    private static final String DEFAULT_TYPE = "abook";

    /** user name to the user's books: book id to (entry id to stored element) */
    private static Map<String, Map<String, Map<String, Element>>> users = new HashMap<>();
    /** book id to its type */
    private static Map<String, String> bookTypes = new HashMap<>();
    private static Document owner = null;
    private static long lastId = 0L;

    private Map<String, Map<String, Element>> books = null;

    static {
        try {
            owner = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException("WABPClientPStore: no XML parser: " + e);
        }
    }

    /**
     * Logs in with the URL .../wabp/login.wabp?username=...&password=...[&proxyauth=...]
     */
    public WABPClientPStore(String loginURL) throws PStoreException {
        int idx = (loginURL == null) ? -1 : loginURL.indexOf(LOGIN);
        if (idx < 0) {
            throw new PStoreException("WABPClientPStore: not a login URL: " + loginURL);
        }
        Map<String, String> params = new HashMap<>();
        String[] pairs = loginURL.substring(idx + LOGIN.length()).split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                params.put(pairs[i].substring(0, eq),
                    URLDecoder.decode(pairs[i].substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = params.containsKey("proxyauth") ? params.get("proxyauth")
                                                       : params.get("username");
        if (user == null || params.get("password") == null) {
            throw new PStoreException("WABPClientPStore: login needs a username and password");
        }
        synchronized (users) {
            books = users.get(user);
            if (books == null) {
                books = new LinkedHashMap<>();
                String bookID = nextId();
                books.put(bookID, new LinkedHashMap<String, Element>());
                bookTypes.put(bookID, DEFAULT_TYPE);
                users.put(user, books);
            }
        }
    }

    public void disconnect() throws PStoreException {
        checkConnected();
        books = null;
    }

    public Book[] listBooks(String type) throws PStoreException {
        checkConnected();
        List<Book> list = new ArrayList<>();
        for (String bookID : books.keySet()) {
            if (bookTypes.get(bookID).equals(type)) {
                list.add(new Book(bookID));
            }
        }
        return list.toArray(new Book[list.size()]);
    }

    public Book getDefaultBook(String type) throws PStoreException {
        Book[] list = listBooks(type);
        if (list.length == 0) {
            throw new PStoreException("WABPClientPStore: no book of type " + type);
        }
        return list[0];
    }

    /**
     * Stores a copy of the element in each book under a new id, which it also writes as the
     * entryID attribute of the copy's entry child.
     *
     * @return the new id
     */
    public String addEntry(String[] bookIDs, Element element) throws PStoreException {
        for (int i = 0; i < bookIDs.length; i++) {
            entries(bookIDs[i]);
        }
        String id = nextId();
        for (int i = 0; i < bookIDs.length; i++) {
            entries(bookIDs[i]).put(id, copy(element, id));
        }
        return id;
    }

    public void modifyEntry(String bookID, String un, Element element) throws PStoreException {
        entry(bookID, un);
        entries(bookID).put(un, copy(element, un));
    }

    public void deleteEntry(String bookID, String un) throws PStoreException {
        entry(bookID, un);
        entries(bookID).remove(un);
    }

    /**
     * Gives each member a memberofgroup child holding the group's id.
     */
    public void addGroupMember(String bookID, String groupUn, String[] memberUns)
        throws PStoreException {
        entry(bookID, groupUn);
        for (int i = 0; i < memberUns.length; i++) {
            entry(bookID, memberUns[i]);
        }
        for (int i = 0; i < memberUns.length; i++) {
            Element member = entry(bookID, memberUns[i]);
            if (memberOf(member, groupUn) == null) {
                Element ref = owner.createElement("memberofgroup");
                ref.setTextContent(groupUn);
                member.appendChild(ref);
            }
        }
    }

    public void removeGroupMember(String bookID, String groupUn, String[] memberUns)
        throws PStoreException {
        entry(bookID, groupUn);
        for (int i = 0; i < memberUns.length; i++) {
            Element member = entry(bookID, memberUns[i]);
            Node ref = memberOf(member, groupUn);
            if (ref != null) {
                member.removeChild(ref);
            }
        }
    }

    /**
     * @param filter  prefix form: path=value, &amp;(...)(...), |(...)(...), !..., any part in
     *                parentheses; the path is an XPath relative to the stored element, '*' is a
     *                wildcard and case is ignored. Null matches all.
     * @param returnAttrs  not used: whole elements are returned
     * @param types   the element names wanted (abperson, group)
     * @param sortBy  a path to sort by, a leading '-' meaning descending
     * @return an element whose children are copies of the matches
     */
    public Element search(String bookID, String filter, String[] returnAttrs,
                          String[] types, String sortBy) throws PStoreException {
        List<Element> found = new ArrayList<>();
        for (Element element : entries(bookID).values()) {
            if (Arrays.asList(types).contains(element.getNodeName())
                && (filter == null || matches(element, filter))) {
                found.add(element);
            }
        }
        if (sortBy != null && sortBy.length() > 0) {
            boolean descending = sortBy.startsWith("-");
            final String path = descending ? sortBy.substring(1) : sortBy;
            Comparator<Element> order = Comparator.comparing(e -> sortKey(e, path));
            found.sort(descending ? order.reversed() : order);
        }
        Element result = owner.createElement("searchresult");
        for (Element element : found) {
            result.appendChild(element.cloneNode(true));
        }
        return result;
    }

    private boolean matches(Element element, String filter) throws PStoreException {
        int[] pos = {0};
        boolean result = evaluate(element, filter, pos);
        if (pos[0] != filter.length()) {
            throw new PStoreException("WABPClientPStore: invalid filter: " + filter);
        }
        return result;
    }

    private boolean evaluate(Element element, String filter, int[] pos) throws PStoreException {
        if (pos[0] >= filter.length()) {
            throw new PStoreException("WABPClientPStore: invalid filter: " + filter);
        }
        char c = filter.charAt(pos[0]);
        if (c == '(') {
            pos[0]++;
            boolean result = evaluate(element, filter, pos);
            if (pos[0] >= filter.length() || filter.charAt(pos[0]) != ')') {
                throw new PStoreException("WABPClientPStore: invalid filter: " + filter);
            }
            pos[0]++;
            return result;
        }
        if (c == '!') {
            pos[0]++;
            return !evaluate(element, filter, pos);
        }
        if (c == '&' || c == '|') {
            pos[0]++;
            boolean result = (c == '&');
            while (pos[0] < filter.length() && filter.charAt(pos[0]) == '(') {
                boolean part = evaluate(element, filter, pos);
                result = (c == '&') ? (result && part) : (result || part);
            }
            return result;
        }
        // path=value: the path ends at the first '=' outside brackets, the value at the ')' that
        // closes the enclosing part
        int eq = pos[0];
        int depth = 0;
        while (eq < filter.length() && (depth > 0 || filter.charAt(eq) != '=')) {
            depth += (filter.charAt(eq) == '[') ? 1 : (filter.charAt(eq) == ']') ? -1 : 0;
            eq++;
        }
        int end = eq;
        depth = 0;
        while (end < filter.length() && (depth > 0 || filter.charAt(end) != ')')) {
            depth += (filter.charAt(end) == '(') ? 1 : (filter.charAt(end) == ')') ? -1 : 0;
            end++;
        }
        if (eq >= end) {
            throw new PStoreException("WABPClientPStore: invalid filter: " + filter);
        }
        String path = filter.substring(pos[0], eq);
        String[] parts = filter.substring(eq + 1, end).split("\\*", -1);
        pos[0] = end;
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        Pattern pattern = Pattern.compile(regex.toString(),
                                          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        try {
            Iterator it = XPathTools.getNodesByXPath(element, path).iterator();
            while (it.hasNext()) {
                if (pattern.matcher(((Node) it.next()).getTextContent()).matches()) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new PStoreException("WABPClientPStore: invalid filter path " + path + ": " + e);
        }
        return false;
    }

    private static String sortKey(Element element, String path) {
        try {
            String value = XPathTools.getValueByXPath(element, path);
            return (value == null) ? "" : value.toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    private static Node memberOf(Element member, String groupUn) {
        for (Node n = member.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("memberofgroup") && n.getTextContent().equals(groupUn)) {
                return n;
            }
        }
        return null;
    }

    /**
     * A copy of the element whose entry child, made when missing, carries the id as entryID.
     */
    private static Element copy(Element element, String id) {
        Element copy = (Element) owner.importNode(element, true);
        Node entry = copy.getFirstChild();
        while (entry != null && !entry.getNodeName().equals("entry")) {
            entry = entry.getNextSibling();
        }
        if (entry == null) {
            entry = copy.insertBefore(owner.createElement("entry"), copy.getFirstChild());
        }
        ((Element) entry).setAttribute("entryID", id);
        return copy;
    }

    private Element entry(String bookID, String un) throws PStoreException {
        Element element = entries(bookID).get(un);
        if (element == null) {
            throw new PStoreException("WABPClientPStore: no entry " + un + " in book " + bookID);
        }
        return element;
    }

    private Map<String, Element> entries(String bookID) throws PStoreException {
        checkConnected();
        Map<String, Element> entries = books.get(bookID);
        if (entries == null) {
            throw new PStoreException("WABPClientPStore: no book " + bookID);
        }
        return entries;
    }

    private void checkConnected() throws PStoreException {
        if (books == null) {
            throw new PStoreException("WABPClientPStore: not connected");
        }
    }

    private static synchronized String nextId() {
        return Long.toString(++lastId);
    }
}
