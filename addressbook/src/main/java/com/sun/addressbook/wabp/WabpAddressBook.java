/*
 * Maps the generic address book operations onto a WABP personal store reached through the store's
 * client. Entries and groups are turned into WABP XML, parsed into DOM elements and sent to the
 * store to add or modify them. Searches go the other way: the filter's element type and sort
 * settings become WABP type and sort arguments, and the returned DOM tree is turned back into
 * Entry and Group objects, each numbered by its position in the result. Group membership is
 * handled by unique name, so elements must already carry one before they can be deleted or linked
 * to a group.
 */
package com.sun.addressbook.wabp;

import com.iplanet.iabs.iabsapi.PStoreException;
import com.iplanet.xslui.xslutil.XPathTools;
import com.iplanet.xslui.xslutil.XSLProcessingException;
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
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WabpAddressBook
    extends AddressBook
    implements WabpABConstants
{
    /**
     * The same store object given to the superclass, cast once here so each operation can reach
     * the WABP client store; the constructor fails with a ClassCastException for any other store
     * type.
     */
    protected WabpABStore abStore = null;
    /**
     * Store user name, read once at construction and used only in log messages.
     */
    protected String abStoreUser = null;

    public WabpAddressBook(ABStore store, String abID) {
        super(store, abID);
        this.abStore = ((WabpABStore)store);
        this.abStoreUser = this.abStore.getStoreUser();
    }

    /**
     * Searches this book and converts the result to Elements. The element type in the filter picks
     * the WABP object types, and its sort field and order become one sort string. No return
     * attribute list is passed, as returnAttrs stays null.
     */
    public Element[] fetch(ABFilter abFilter)
        throws ABStoreException, OperationNotSupportedException
    {
        org.w3c.dom.Element element = null;
        ArrayList fetchedElements = null;

        String filter = (String)abFilter.getSearchFilter();
        String sortBy = getWabpSearchEntrySort(abFilter);
        String[] types = getWabpSearchEntryType(abFilter);
        String[] returnAttrs = null;

        //if this filter is for an entry(s) in a group, 
        //modify the filter to include the group unique name
        String filterInGroup = null;
        // Scoping to a group is done by prefixing a memberofgroup clause. For example, group
        // unique name g1 and filter (cn=a*) give &(memberofgroup=g1)(cn=a*).
        if (abFilter.getGroup() != null) {
            filterInGroup = "&(memberofgroup=" +
                            abFilter.getGroup().getUn() + ")";
            filter = filterInGroup + filter;
            ABDebug.logMessage("WabpABSearchTerm: modified filter = " + 
                               filter);
        }

        try {
            element = abStore.getWABPClientPStore().
                                  search(getAbID(), filter, returnAttrs,
                                            types, sortBy);
            // convert to Elements 
            fetchedElements = convertNodeToElements(element, abFilter);

        } 
        catch (XSLProcessingException xpe) {
            // XML conversion failures get their own message. Every other exception from the search
            // or conversion, including the store's own, is wrapped as a generic fetch failure, so
            // callers only ever see ABStoreException.
            throw new ABStoreException("WabpAddressBook: xml fetch failed. " + 
                                       xpe);
        }
        catch (Exception e) {
            throw new ABStoreException("WabpAddressBook: fetch failed. " + 
                                       e);
        }

        return (Element[]) fetchedElements.toArray(
                                   new Element[fetchedElements.size()]);
    }

    /**
     * Serializes the element as WABP XML, type group or abperson, and adds it to this book alone.
     * The element type value 2 selects the group path and any other value is treated as an entry.
     */
    public void add(Element element)
        throws ABStoreException, OperationNotSupportedException
    {
        String[] bookEntryIDs = {abID};
        WabpXmlUtil xmlutil = null;
        StringBuffer buf = null;
        String type = null;
        String id = null;

        String cn = element.getCn();
        
        if (element.getElementType() == 2) { //group
            xmlutil = new WabpXmlUtil((Group)element);
            buf = xmlutil.getGroupXml();
            type = "group";
        }
        else { //entry
            // An entry without a common name gets one built from its first and last name before
            // serializing, so the stored XML has a display name. For example, fn Ann and ln Lee
            // give "Lee, Ann".
            if (cn == null) {
                String fn = ((Entry)element).getFn();
                String ln = ((Entry)element).getLn();
                element.setCn(getFormattedCn(fn, ln));    
            }
            xmlutil = new WabpXmlUtil((Entry)element);
            buf = xmlutil.getAbPersonXml();
            type = "abperson";
        }

        ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " address book " +
                            bookEntryIDs[0] + " add element: \n" + buf.toString());
        // The store returns the new entry's id, which is only logged here and not set on the
        // element or returned.
        id = wabpAddEntry(bookEntryIDs, buf, type);
        if (id != null) {
            ABDebug.logMessage("WabpAddressBook: " + abStoreUser + 
                               " added entry id " + id);
        }
    }

    /**
     * Both unique names are checked before any store call, so a failed precondition changes
     * nothing.
     */
    public void addGroupMember(Element element, Group group) 
        throws ABStoreException, OperationNotSupportedException
    {
        String groupUn = group.getUn();
        String elementUn = element.getUn();
        if (groupUn == null) {
            throw new ABStoreException("WabpAddressBook: could not " +
                "add group member because group unique name is not defined.");
        }

        if (elementUn == null) {
            throw new ABStoreException("WabpAddressBook: could not " +
                "add group member because element unique name is not defined.");
        }

        try  {
            // When the element is itself a group, its current members are added to the target
            // group in its place, not the group itself. The members are read through
            // fetchGroupMembers, sorted by common name ascending.
            if (element.getElementType() == 2) { //group
               ABFilter gfilter = new ABFilter();
               gfilter.setSortBy("cn");
               gfilter.setSortOrder(1);

               Element[] elements = fetchGroupMembers(gfilter, (Group)element);

               ArrayList memberList = new ArrayList(elements.length);
               for (int i = 0; i < elements.length; i++) {
                   Element member = elements[i]; 
                   // Null slots in the fetched array are skipped. An empty nested group yields an
                   // empty name array that is still sent to the store.
                   if (member != null) {
                       memberList.add(member.getUn());
                   }
               }
               String[] mlist = (String[])memberList.toArray(new String[0]);

               abStore.getWABPClientPStore().
                       addGroupMember(abID, groupUn, mlist);
               ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " added " + 
				  "group member " + memberList + " to group " + 
                                  groupUn);
            }
            else {

                // A plain entry is added as a one-element member list under its own unique name.
                abStore.getWABPClientPStore().
                        addGroupMember(abID, groupUn, new String[] {elementUn});
                ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " added " + 
			           "group member " + elementUn + " to group " + 
                                   groupUn);
            }
        }
        catch (PStoreException pse) {
            throw new ABStoreException("WabpAddressBook: failed to add group " + 
                                       "member. " + pse);
        }
    }

    /**
     * Deletes by unique name only. The success message is logged only after the store call returns
     * without error.
     */
    public void delete(Element element) 
        throws ABStoreException, OperationNotSupportedException
    {
        String un = element.getUn();
        if (un == null) {
            throw new ABStoreException("WabpAddressBook: could not " +
                "delete element because unique name is not defined.");
        }

        try  {
            abStore.getWABPClientPStore().deleteEntry(abID, un);
        }
        catch (PStoreException pse) {
            throw new ABStoreException("WabpAddressBook: delete failed. " + 
                                       pse);
        }
        ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " deleted " +
			   "element id " + un);
    }

    /**
     * Removes one member by unique name. When the element is a group, the group's own name is
     * removed, unlike addGroupMember, which expands a group into its members.
     */
    public void deleteGroupMember(Element element, 
                                  Group group) 
        throws ABStoreException, OperationNotSupportedException
    {
        String groupUn = group.getUn();

        String elementUn = element.getUn();
        if (groupUn == null) {
            throw new ABStoreException("WabpAddressBook: could not " +
                "delete group member because group unique name is not defined.");
        }

        if (elementUn == null) {
            throw new ABStoreException("WabpAddressBook: could not " +
                "delete group member because element unique name is not defined.");
        }

        try  {
            abStore.getWABPClientPStore().removeGroupMember(abID, groupUn, new String[] {elementUn});
        }
        catch (PStoreException pse) {
            throw new ABStoreException("WabpAddressBook: delete group member failed. " + 
                                       pse);
        }
        ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " deleted " +
			   "group member " + elementUn);
    }

    /**
     * Reuses fetch with a memberofgroup search term. It also sets the filter's group, so fetch
     * adds the same group clause to the filter string.
     */
    public Element[] fetchGroupMembers(ABFilter filter, Group group)
        throws ABStoreException, OperationNotSupportedException
    {
        String un = group.getUn();
        if (un == null) {
            throw new ABStoreException("WabpAddressBook: could not " +
                "fetch group members because the group's unique name is not defined.");
        }

        ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " fetching group members.");
        filter.setSearchTerm(newABSearchTerm("memberofgroup", un, true));
        filter.setGroup(group);
        Element[] elements = fetch(filter);
        // The group is cleared only after fetch returns normally, so the caller's filter is not
        // left scoped to this group. The search term set above stays on the filter.
        filter.setGroup(null);

        return elements;
    }

    /**
     * Replaces the stored record found by the old element's unique name with the XML built from
     * the new element. The new element's type decides whether group or abperson XML is built.
     * Unlike add, no common name is derived here.
     */
    public void modify(Element oldElement, 
                       Element newElement) 
        throws ABStoreException, 
               OperationNotSupportedException
    {
        WabpXmlUtil xmlutil = null;
        StringBuffer buf = null;
        String type = null;

        String un = oldElement.getUn();
        if (newElement.getElementType() == 2) { //group
            xmlutil = new WabpXmlUtil((Group)newElement);
            buf = xmlutil.getGroupXml();
            type = "group";
        }
        else { //entry
            xmlutil = new WabpXmlUtil((Entry)newElement);
            buf = xmlutil.getAbPersonXml();
            type = "abperson";
        }
        ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " modify wabp xml. "
                          + buf.toString());
        wabpModifyEntry(un, buf, type);
    }

    /**
     * The factory methods return WABP-specific search terms so that filters built through this
     * book work with this store's fetch.
     */
    public ABSearchTerm  newABSearchTerm(String name, 
					 String value, 
					 boolean exact) 
    {
	return new WabpABSearchTerm(name, value, exact);
    }

    public ABSearchTerm  newABSearchTerm(ABSearchTerm term, 
					 int operator) 
	throws ABStoreException
    {
	return new WabpABSearchTerm(term, operator);
    }

    public ABSearchTerm  newABSearchTerm(ABSearchTerm[] terms, 
					 int operator)
	throws ABStoreException
    {
	return new WabpABSearchTerm(terms, operator);
    }

    /**
     * Parses the XML buffer into a DOM element of the given type and adds it to every book id in
     * the array. Store failures become ABStoreException.
     */
    protected String wabpAddEntry(String[] bookEntryIDs, StringBuffer xml, String type)
        throws ABStoreException
    {
        String id = null;
        try {
            org.w3c.dom.Element element = WabpXmlUtil.getElementFromWabpXml(xml, type);
            id = abStore.getWABPClientPStore().addEntry(bookEntryIDs, element);
        }
        catch (PStoreException pse) {
            throw new ABStoreException("WabpAddressBook: add failed. " + pse);
        }

        return id;
    }
    
    /**
     * Same parse step as wabpAddEntry, then a modify of the entry with unique name un in this
     * book.
     */
    public void wabpModifyEntry(String un, StringBuffer xml, String type) 
        throws ABStoreException
    {
        try {           
            org.w3c.dom.Element element = WabpXmlUtil.getElementFromWabpXml(xml, type);

            abStore.getWABPClientPStore().modifyEntry(abID, un, element);
        }
        catch (PStoreException pse) {
            throw new ABStoreException("WabpAddressBook: modify failed. " + 
                                       pse);
        }
    }

    /**
     * Selects child nodes by the filter's element type: abperson for 1, group for 2, and every
     * child otherwise. Each node is then converted by its own tag name, so only a node named group
     * becomes a Group and any other name becomes an Entry.
     */
    protected ArrayList convertNodeToElements(Node node, ABFilter abFilter)
        throws XSLProcessingException
    {
        ArrayList convertedElements = new ArrayList();
        ArrayList nodeList = null;
        int index = 0; 

        if (abFilter.getElementType() == 1) { // entry
            nodeList = XPathTools.getNodesByXPath(node, "abperson");
        }
        else if (abFilter.getElementType() == 2) { // group
            nodeList = XPathTools.getNodesByXPath(node, "group");
        } 
        else { // entry &  group
            nodeList = XPathTools.getNodesByXPath(node, "*");
        }

        Iterator it = nodeList.iterator();
        while (it.hasNext()) {
            Node abNode = (Node)it.next();

            // Check for a null node
            if (abNode != null) {
                String abType = abNode.getNodeName();
                Element element = null;
                if (abType.equals("group")) {
                    element = convertNodeToGroup(abNode, index);
                }
                else {
                    element = convertNodeToEntry(abNode, index);
                }
                convertedElements.add(element);
            }
            // The index advances even for a null node, so each element's entry id matches its
            // position in the search result, not in the returned list.
            index++;
        }
        return convertedElements;
    }

    /**
     * Reads one abperson node into an Entry. The unique name comes from the entryID attribute of
     * its entry child, so the node must have that child with that attribute. Every other field is
     * read by a relative XPath.
     */
    protected Entry convertNodeToEntry(Node node, int index)
        throws XSLProcessingException
    {
        Entry entry = null;
        String un = null; // entry ID = unique name for uiu
        String fn = null;
        String ln = null;
        String cn = null;
        String em = null;
        String description = null;
        String bp = null;
        String hp = null;
        String mp = null;
        String homeStreet = null;
        String homeCity = null;
        String homeState = null;
        String homeZip = null;
        String homeCountry = null;
        String workStreet = null;
        String workCity = null;
        String workState = null;
        String workZip = null;
        String workCountry = null;
        String fp = null;
        String pp = null;
        String dob = null;
        String uri = null;
        String memberofpab = null;
        String memberofpabgroup = null;
        String smsId = null;
        // The entry id is only the list position passed in by convertNodeToElements, for example
        // "0" for the first result, and is distinct from the unique name.
        String entryid = Integer.toString(index);
 
        Node entryNode = XPathTools.getFirstNodeByXPath(node, "entry");
        NamedNodeMap entryMap = entryNode.getAttributes();
        Node entryIDNode = entryMap.getNamedItem("entryID");
        un = entryIDNode.getNodeValue();

        cn = XPathTools.getValueByXPath(node, "entry/displayname");


        description = XPathTools.getValueByXPath(node, "entry/description");

        fn = XPathTools.getValueByXPath(node, "person/givenname");

        ln = XPathTools.getValueByXPath(node, "person/surname");
 
        // Of the date elements, only the one typed birthday is read.
        dob = XPathTools.getValueByXPath(node, "person/date[@type='birthday']");
 
        // only the email with priority 1 is taken
        em = XPathTools.getValueByXPath(node, "email[@priority='1']");
 
        // The SMS id is read from an email element typed sms, separately from the priority 1
        // address above.
        smsId = XPathTools.getValueByXPath(node, "email[@type='sms']");
 
        bp = XPathTools.getValueByXPath(node, "phone[@type='work']");

        hp = XPathTools.getValueByXPath(node, "phone[@type='home']");

        mp = XPathTools.getValueByXPath(node, "phone[@type='mobile']");

        fp = XPathTools.getValueByXPath(node, "phone[@type='fax']");
 
        pp = XPathTools.getValueByXPath(node, "phone[@type='pager']");
 
        homeStreet = XPathTools.getValueByXPath(node, "postaladdress[@type='home']/street");
        homeCity = XPathTools.getValueByXPath(node, "postaladdress[@type='home']/city");
 
        homeState = XPathTools.getValueByXPath(node, "postaladdress[@type='home']/state");
 
        homeZip = XPathTools.getValueByXPath(node, "postaladdress[@type='home']/postalcode");
 
        homeCountry = XPathTools.getValueByXPath(node, "postaladdress[@type='home']/country");
 
        workStreet = XPathTools.getValueByXPath(node, "postaladdress[@type='work']/street");
        workCity = XPathTools.getValueByXPath(node, "postaladdress[@type='work']/city");
 
        workState = XPathTools.getValueByXPath(node, "postaladdress[@type='work']/state");
 
        workZip = XPathTools.getValueByXPath(node, "postaladdress[@type='work']/postalcode");
 
        workCountry = XPathTools.getValueByXPath(node, "postaladdress[@type='work']/country");
 
        // only the web url with priority 1 is taken
        uri = XPathTools.getValueByXPath(node, "weburl[@priority='1']/urladdr");

        // Membership fields are read from the first memberofbook and memberofgroup children only.
        memberofpab = XPathTools.getValueByXPath(node, "memberofbook");
        memberofpabgroup = XPathTools.getValueByXPath(node, "memberofgroup");

        // last argument: entryId is index of the entry in the list 
        entry = new Entry(un, fn, ln, cn, em, description, bp, hp, mp, homeStreet,
                          homeCity, homeState, homeZip, homeCountry, workStreet,
                          workCity, workState, workZip, workCountry, fp, pp,
                          dob, uri, memberofpab, memberofpabgroup, smsId, entryid);

        // Builds a field-by-field dump used only for the debug log below.
        StringBuffer buf = new StringBuffer();
        buf.append("\n").append("\t un=").append(un).append("\n")
           .append("\t fn=").append(fn).append("\n")
           .append("\t ln=").append(ln).append("\n")
           .append("\t cn=").append(cn).append("\n")
           .append("\t em=").append(em).append("\n")
           .append("\t description=").append(description).append("\n")
           .append("\t bp=").append(bp).append("\n")
           .append("\t bp=").append(bp).append("\n")
           .append("\t hp=").append(hp).append("\n")
           .append("\t mp=").append(mp).append("\n")
           .append("\t homeStreet=").append(homeStreet).append("\n")
           .append("\t homeState=").append(homeState).append("\n")
           .append("\t homeZip=").append(homeZip).append("\n")
           .append("\t homeCountry=").append(homeCountry).append("\n")
           .append("\t workStreet=").append(workStreet).append("\n")
           .append("\t workCity=").append(workCity).append("\n")
           .append("\t workState=").append(workState).append("\n")
           .append("\t workZip=").append(workZip).append("\n")
           .append("\t workCountry=").append(workCountry).append("\n")
           .append("\t fp=").append(fp).append("\n")
           .append("\t pp=").append(pp).append("\n")
           .append("\t dob=").append(dob).append("\n")
           .append("\t uri=").append(uri).append("\n")
           .append("\t memberofpab=").append(memberofpab).append("\n")
           .append("\t memberofpabgroup=").append(memberofpabgroup).append("\n")
           .append("\t smsId=").append(smsId).append("\n")
           .append("\t entryId=").append(entryid).append("\n");

        ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " entry: " +
                           buf.toString());

        // Marks the result as an entry (type 1), matching the value the fetch filter uses to
        // select abperson nodes.
        entry.setElementType(1);
        return entry;
    }

    /**
     * Reads a group node the same way as an entry but keeps only its unique name, display name and
     * description. The entry id is again the list position.
     */
    public Group convertNodeToGroup(Node node, int index)
        throws XSLProcessingException
    {
        Group group = null;
        String un = null;
        String cn = null;
        String description = null;
        String entryid = Integer.toString(index);

        Node entryNode = XPathTools.getFirstNodeByXPath(node, "entry");
        NamedNodeMap entryMap = entryNode.getAttributes();
        Node entryIDNode = entryMap.getNamedItem("entryID");
        un = entryIDNode.getNodeValue();

        cn = XPathTools.getValueByXPath(node, "entry/displayname");
 
        description = XPathTools.getValueByXPath(node, "entry/description");

        // last arg; entryId is index of the entry in the list
        group = new Group(un, cn, description, entryid);

        StringBuffer buf = new StringBuffer();
        buf.append("\n").append("\t un=").append(un).append("\n")
           .append("\t cn=").append(cn).append("\n")
           .append("\t description=").append(description).append("\n")
           .append("\t entryId=").append(entryid).append("\n");

        ABDebug.logMessage("WabpAddressBook: " + abStoreUser + " group: " +
                           buf.toString());

        // Type 2 marks a group, the same value add, modify and the fetch filter test for.
        group.setElementType(2);
        return group;
    }

    // get the types of objects to search.
    protected String[] getWabpSearchEntryType(ABFilter filter) {

        // Element type 1 searches abperson only, 2 searches group only, and any other value, such
        // as 0, searches both types.
        String [] types = null;
        if (filter.getElementType() == 1) {
            types = new String[1];
            types[0] = "abperson";
        } else if (filter.getElementType() == 2) {
            types = new String[1];
            types[0] = "group";
        } else {
            types = new String[2];
            types[0] = "abperson";
            types[1] = "group";
        }

        return types;
    }
   

    /**
     * Builds the WABP sort string as an optional "-" followed by an XPath-style field. For
     * example, sort by " fn " with order 2 gives "-person/givenname".
     */
    protected String getWabpSearchEntrySort(ABFilter filter) {

	String sort = "";
	String sortOrder = "";
	String sortBy = filter.getSortBy();

	//descending order is marked with a leading '-'
	switch (filter.getSortOrder())
	{
	    // Order 1 means ascending and 2 descending. Any other value keeps the empty prefix, so the
	    // sort is ascending.
	    case 1:
		sortOrder = "";
		break;
	    case 2:
		sortOrder = "-";
		break;
	}

	//set sort field
	if ( (sortBy == null) || (sortBy.length() < 1) ) {

	    // A null or empty sort field falls back to sorting by display name.
	    sortBy = "entry/displayname";
	} 
	else {
		// Only cn, fn and ln are translated, case-insensitively. Any other field is passed through
		// trimmed as given. A field of only spaces becomes empty after trimming, so the sort
		// string is just the order prefix.
		sortBy = sortBy.trim();
		if (sortBy.equalsIgnoreCase("cn") ) {
		    sortBy = "entry/displayname";
		}
		else if (sortBy.equalsIgnoreCase("fn") ) {
	            sortBy = "person/givenname";
		}
		else if (sortBy.equalsIgnoreCase("ln") ) {
		    sortBy = "person/surname";
		}
        }

        sort = sortOrder + sortBy;

	return sort;
    }

    /**
     * Builds "last, first" when both names exist, or just the one that is present. With neither
     * name it returns a single space, not null or an empty string.
     */
    public String getFormattedCn(String fn, String ln) 
    {
        String formattedCn = " ";
        if ( (ln != null) && (fn != null) ) {
	    formattedCn = ln + ", " + fn;
 	}
        else if ( (ln != null) && (fn == null) ) {
            formattedCn = ln;
        }
        else if ( (fn != null) && (ln == null) ) {
            formattedCn = fn;
        }

        return formattedCn;
    }

}
