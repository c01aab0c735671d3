/*
 * Holds one contact as strings that the constructor sets once; apart from the display name, which
 * Element lets a caller change, the fields are only read back through getters. The constructor
 * passes the shared fields (un, cn, description, entryId) to Element and then marks the element as
 * a contact, so code that reads getElementType() can tell it from a group.
 */
package com.sun.addressbook;

/**
 * A contact of an address book (element type 1). Fields that are not known are null.
 */
public class Entry extends Element {
    private String fn = null;
    private String ln = null;
    private String em = null;
    private String bp = null;
    private String hp = null;
    private String mp = null;
    private String homeStreet = null;
    private String homeCity = null;
    private String homeState = null;
    private String homeZip = null;
    private String homeCountry = null;
    private String workStreet = null;
    private String workCity = null;
    private String workState = null;
    private String workZip = null;
    private String workCountry = null;
    private String fp = null;
    private String pp = null;
    private String dob = null;
    private String uri = null;
    /**
     * In the LDAP store these carry the id of the book the entry belongs to and the unique name of
     * a group it is a member of; LdapAddressBook.convertEntry fills both when it reads an entry,
     * and add writes memberofpabgroup.
     */
    private String memberofpab = null;
    private String memberofpabgroup = null;
    private String smsId = null;

    /**
     * All 27 parameters are strings taken by position, so two swapped arguments still compile; cn
     * and description sit between the name, email and phone fields, and entryId comes last. Pass
     * null for any field not known.
     */
    public Entry(String un, String fn, String ln, String cn, String em, String description,
                 String bp, String hp, String mp, String homeStreet, String homeCity,
                 String homeState, String homeZip, String homeCountry, String workStreet,
                 String workCity, String workState, String workZip, String workCountry,
                 String fp, String pp, String dob, String uri, String memberofpab,
                 String memberofpabgroup, String smsId, String entryId) {
        super(un, cn, description, entryId);
        this.fn = fn;
        this.ln = ln;
        this.em = em;
        this.bp = bp;
        this.hp = hp;
        this.mp = mp;
        this.homeStreet = homeStreet;
        this.homeCity = homeCity;
        this.homeState = homeState;
        this.homeZip = homeZip;
        this.homeCountry = homeCountry;
        this.workStreet = workStreet;
        this.workCity = workCity;
        this.workState = workState;
        this.workZip = workZip;
        this.workCountry = workCountry;
        this.fp = fp;
        this.pp = pp;
        this.dob = dob;
        this.uri = uri;
        this.memberofpab = memberofpab;
        this.memberofpabgroup = memberofpabgroup;
        this.smsId = smsId;
        // Set after super() because Element starts every element at type 0, and callers read 1 to
        // tell a contact from a group.
        this.elementType = 1;
    }

    public String getFn() {
        return fn;
    }

    public String getLn() {
        return ln;
    }

    public String getEm() {
        return em;
    }

    public String getBp() {
        return bp;
    }

    public String getHp() {
        return hp;
    }

    public String getMp() {
        return mp;
    }

    public String getHomeStreet() {
        return homeStreet;
    }

    public String getHomeCity() {
        return homeCity;
    }

    public String getHomeState() {
        return homeState;
    }

    public String getHomeZip() {
        return homeZip;
    }

    public String getHomeCountry() {
        return homeCountry;
    }

    /**
     * The business getters return the work fields; LdapAddressBook stores them under the
     * workstreet, workcity, workstate, workpostalcode and workcountry attributes.
     */
    public String getBusinessStreet() {
        return workStreet;
    }

    public String getBusinessCity() {
        return workCity;
    }

    public String getBusinessState() {
        return workState;
    }

    public String getBusinessZip() {
        return workZip;
    }

    public String getBusinessCountry() {
        return workCountry;
    }

    public String getFp() {
        return fp;
    }

    public String getPp() {
        return pp;
    }

    public String getDob() {
        return dob;
    }

    public String getUri() {
        return uri;
    }

    public String getMemberofpab() {
        return memberofpab;
    }

    public String getMemberofpabgroup() {
        return memberofpabgroup;
    }

    public String getSmsId() {
        return smsId;
    }
}
