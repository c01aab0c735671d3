/*
 * Shared string constants for the WABP address-book client: element names for entry kinds, path
 * expressions that pick one field of an entry by its type or priority attribute, and two
 * sort-direction markers. WabpABSearchTerm uses the person, display-name, email and phone names as
 * attribute names in its filters.
 */
package com.sun.addressbook.wabp;

public interface WabpABConstants {
	public static final String WABP_ABPERSON = "abperson";
    	public static final String WABP_GROUP = "group";
	/**
	 * Each postal address path selects the postaladdress element whose type attribute is home or
	 * work, then one child field of it; the work group below follows the same pattern.
	 */
	public static final String WABP_ADDRESS_HOME_STREET = "postaladdress[@type='home']/street";
	public static final String WABP_ADDRESS_HOME_CITY = "postaladdress[@type='home']/city";
	public static final String WABP_ADDRESS_HOME_STATE = "postaladdress[@type='home']/state";
	public static final String WABP_ADDRESS_HOME_ZIP = "postaladdress[@type='home']/postalcode";
	public static final String WABP_ADDRESS_HOME_COUNTRY = "postaladdress[@type='home']/country";
	public static final String WABP_ADDRESS_WORK_STREET = "postaladdress[@type='work']/street";
	public static final String WABP_ADDRESS_WORK_CITY = "postaladdress[@type='work']/city";
	public static final String WABP_ADDRESS_WORK_STATE = "postaladdress[@type='work']/state";	
        public static final String WABP_ADDRESS_WORK_ZIP = "postaladdress[@type='work']/postalcode";
	public static final String WABP_ADDRESS_WORK_COUNTRY = "postaladdress[@type='work']/country";	
	public static final String WABP_ENTRY = "entry";
	public static final String WABP_ENTRY_DESCRIPTION = "entry/description";
	public static final String WABP_ENTRY_DISPLAYNAME = "entry/displayname";
	/**
	 * Unlike the entry paths above, this is a bare name with no parent element.
	 */
	public static final String WABP_ENTRY_ID = "entryID";
        /**
         * With no predicate, this name covers every email element of an entry, and it is what the
         * em search key maps to.
         */
        public static final String WABP_EMAIL = "email";
	public static final String WABP_EMAIL_PRIMARY = "email[@priority='1']";
	public static final String WABP_EMAIL_SMS = "email[@type='sms']";
        public static final String WABP_MEMBEROFBOOK = "memberofbook";
	public static final String WABP_MEMBEROFGROUP = "memberofgroup";
        public static final String WABP_PHONE = "phone";
	public static final String WABP_PHONE_FAX = "phone[@type='fax']";
        public static final String WABP_PHONE_HOME = "phone[@type='home']";
	public static final String WABP_PHONE_MOBILE = "phone[@type='mobile']";
	public static final String WABP_PHONE_PAGER = "phone[@type='pager']";
	public static final String WABP_PHONE_WORK = "phone[@type='work']";
	public static final String WABP_PERSON_DATE_BIRTHDAY = "person/date[@type='birthday']";
	public static final String WABP_PERSON_GIVENNAME = "person/givenname";
	public static final String WABP_PERSON_SURNAME = "person/surname";
	/**
	 * Picks the weburl with priority 1 and descends to its urladdr child.
	 */
	public static final String WABP_WEBURL_PRIMARY = "weburl[@priority='1']/urladdr";
        public static final String SORT_ASCENDING = "";
	public static final String SORT_DESCENDING = "-";

}
