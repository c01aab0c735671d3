package com.sun.addressbook.wabp;

import com.iplanet.iabs.iabsapi.Book;
import com.iplanet.iabs.iabsapi.PStoreException;
import com.iplanet.iabs.wabpc.WABPClientPStore;
import com.sun.addressbook.ABDebug;
import com.sun.addressbook.ABSession;
import com.sun.addressbook.ABStore;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.AddressBook;
import com.sun.addressbook.MissingPropertiesException;
import com.sun.addressbook.OperationNotSupportedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Store backed by a WABP client. The credentials travel as query parameters of the login URL built
 * in init() and used by connect().
 */
public class WabpABStore extends ABStore 
{
    private WABPClientPStore wabpStore = null;

    private String host = null;
    private String port = null;
    private String protocol = null;
    private String user = null;
    private String password = null;
    private String contextURI = null;
    private String serverURL = null;
    private String enableProxyAuth = null;
    private String proxyAdminUid = null;
    private String proxyAdminPassword = null;
    private static final String CLASSNAME = "WabpABStore";

	/* 
	 * Initialize the Address Book Store with a session
	 *
	 * @param session
	 *
	 * @exception MissingPropertiesException
	 * @exception ABStoreException
	 */
    public void init(ABSession session) 
	throws MissingPropertiesException, ABStoreException 
    {
		ABDebug.logMessage("WabpABStore: initialization");
		this.session = session;
	
		this.host = session.getProperty("ab.host");
		checkForMissingProperty(session, "ab.host");
		
		this.port = session.getProperty("ab.port");
		checkForMissingProperty(session, "ab.port");
		// Comes after the missing check, so an absent port is reported as missing rather than as
		// not an integer. The port is validated but kept as a string.
		checkForIntegerProperty(this.port);
		
		this.protocol = session.getProperty("ab.protocol");
		checkForMissingProperty(session, "ab.protocol");
		
		this.user = session.getProperty("ab.userName");
		checkForMissingProperty(session, "ab.userName");

		this.contextURI = session.getProperty("ab.contextURI");
		checkForMissingProperty(session, "ab.contextURI");
		
		this.enableProxyAuth = session.getProperty("ab.enableProxyAuth");
		// Only "true", in any letter case, selects proxy login; a missing property selects the
		// user's own login.
		if ( "true".equalsIgnoreCase(this.enableProxyAuth)) {
			this.proxyAdminUid = session.getProperty("ab.proxyAdminUid");
			checkForMissingProperty(session, "ab.proxyAdminUid");
			this.proxyAdminPassword = session.getProperty("ab.proxyAdminPassword");
			checkForMissingProperty(session, "ab.proxyAdminPassword");
			this.serverURL = protocol+"://"+host+":"+port+"/"+contextURI+
                     "/wabp/login.wabp?username="+encodeParam(proxyAdminUid)+"&password="+encodeParam(proxyAdminPassword)
							 + "&proxyauth="+encodeParam(user)+"&authOnly=true";

		} else {
			this.password = session.getProperty("ab.userPassword");
			checkForMissingProperty(session, "ab.userPassword");
			this.serverURL = protocol+"://"+host+":"+port+"/"+contextURI+
			  	 	 "/wabp/login.wabp?username="+encodeParam(user)+"&password="+encodeParam(password)+"&authOnly=true";
		}
		ABDebug.logMessage("WabpABStore: initialized store for " + user);
    }

	/* 
	 * URL-encode a value used as a login query parameter
	 */
	private static String encodeParam(String value) throws ABStoreException
	{
		try {
			// Escaping keeps characters such as '&' or '=' in a credential from splitting the
			// query. UTF-8 is always available in Java, so the catch is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ABStoreException("WabpABStore setup failed: " + e);
		}
	}

	/* 
	 * Connect to the store
	 *
	 * @exception ABStoreException 
	 */
    public void connect() throws ABStoreException {

		try {
	    	ABDebug.logMessage("WabpABStore: connnecting with user = "+
			    user+" to "+ protocol+"://"+host+":"+port);

	    	// Creating the client with the login URL is the connect step. A PStoreException is
	    	// rethrown as ABStoreException.
	    	this.wabpStore = new WABPClientPStore(this.serverURL);

		} catch (PStoreException pe) {
			throw new ABStoreException("WabpABStore connection failed for "+ user+
									   " at " + protocol+"://"+host+":"+port + " : " +pe);
		}
		ABDebug.logMessage("WabpABStore: "+user+" connected.");
    }

	/* 
	 * Disconnect from the store
	 *
	 * @exception ABStoreException
	 */
    public void disconnect() throws ABStoreException 
	{
		try {

	    	ABDebug.logMessage("WabpABStore: " + user + " requesting disconnect.");
	    	// Requires a prior connect(). The client is cleared afterwards, so a second
	    	// disconnect() without reconnecting throws NullPointerException.
	    	this.wabpStore.disconnect();
	    	this.wabpStore = null;
	    	ABDebug.logMessage("WabpABStore: " + user + " disconnected.");

		} catch (PStoreException pe) {
	    	throw new ABStoreException("WabpABStore connection "+
										"termination failed : " + pe);
		}
    }

	/* 
	 * Reports whether the store holds its WABP client, set by connect() and cleared by disconnect()
	 *
	 * @exception ABStoreException 
	 */
	public boolean isConnected() throws ABStoreException 
	{
		boolean connected = (this.wabpStore != null);

    	ABDebug.logMessage("WabpABStore: " + user + " checking for connection.");
		return connected;
	}

	/* 
	 * Get the List of Address Books
	 *
	 * @return array containing the IDs for all the Address Books
	 *
	 * @exception ABStoreException 
	 */
	public String []getAddressBooks() throws ABStoreException, OperationNotSupportedException 
	{
		String list[] = null;
		try {

	    	// The result has the same length as the server's list. A book with a null ID leaves a
	    	// null slot at its index.
	    	Book bookArray[] = this.wabpStore.listBooks("abook");
	    	int length = bookArray.length;
			list = new String [length];
	    	for (int ii=0; ii < length; ii++) {
				String bookID = bookArray[ii].getEntryID();
				if (bookID != null) {
			    	list[ii] = bookID;
				    ABDebug.logMessage("WabpABStore: " + user +
			   					   " found " + "Address Book: " + bookID);   
				}
	    	}
	    	return list;

		} catch (PStoreException pe) {
			throw new ABStoreException("WabpABStore getAddressBooks() failed: " +pe);
		}
	}

	/* 
	 * Get the ID of the default Address Book
	 *
	 * @return the ID of the default Address Book
	 *
	 * @exception ABStoreException 
	 */
	protected String getDefaultAbID() throws ABStoreException 
	{
		String bookID = null;

		try {
	    	Book book = this.wabpStore.getDefaultBook("abook");
	    	bookID = book.getEntryID();
		} catch (PStoreException pe) {
			throw new ABStoreException("WabpABStore getDefaultAbID() failed: " +pe);
		}

		ABDebug.logMessage("WabpABStore: " + user +
			   			   " default " + "Address Book: " + bookID);   
		return bookID;
    }

	/* 
	 * Open an Address Book by ID
	 *
	 * @param abID  The ID of the AB to open
	 *
	 * @return the Address Book opened
	 *
	 * @exception ABStoreException 
	 */
	public AddressBook openAddressBook(String abID) throws ABStoreException 
	{
		ABDebug.logMessage("WabpABStore: " + user +
						   " opening " + "Address Book: " + abID);   
		return new WabpAddressBook(this, abID);

	}

	/* 
	 * Close an Address Book (only logs the request)
	 *
	 * @param ab  Address Book to close
	 *
	 * @exception ABStoreException 
	 */
	public void closeAddressBook(AddressBook ab) throws ABStoreException  
	{
	ABDebug.logMessage("WabpABStore: " + user +
					   " closing " + "Address Book: " + ab.getAbID());   
	}

	/* 
	 * Checks if a required property is defined in the session
	 *
	 * @param session.
	 * @param propertyName of the property to read
	 *
	 * @exception MissingPropertiesException
 	 */
    protected void checkForMissingProperty(ABSession session, String propertyName)
    throws MissingPropertiesException 
	{
		String property = session.getProperty(propertyName);
		// Only null counts as missing; an empty value passes.
		if (property == null) {
			String tErrorMsg =
		    "WabpABStore setup failed, missing property: " + propertyName;
			throw new MissingPropertiesException(tErrorMsg);
		}
    }

	/* 
	 * Checks if a string property parses into an Integer
	 *
	 * @param property  to check
	 *
	 * @exception MissingPropertiesException
     */
	protected void checkForIntegerProperty(String property) 
	throws MissingPropertiesException 
	{
    	try {
            // Any signed int passes, so "-1" or "+80" are accepted as ports; no range is checked.
            Integer.parseInt(property);
    
		} catch (Exception e) {

	    	String tErrorMsg = "WabpABStore setup failed, "+
                   	           "property is not an integer: " + property;
		    throw new MissingPropertiesException(tErrorMsg);
		}
   }

	/* 
	 * Get WABPClientPStore object 
	 *
	 * @return WABPClientPStore object connected
	 */
	protected WABPClientPStore getWABPClientPStore() 
	{
		// Null before connect() and after disconnect().
		return this.wabpStore;
	}

	/* 
	 * Get user name
	 *
	 * @return logged in user name
	 */
	protected String getStoreUser() 
	{
		return this.user;
	}
}
