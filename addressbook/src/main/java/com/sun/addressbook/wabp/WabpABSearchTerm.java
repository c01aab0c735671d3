/*
 * Turns a tree of address-book search terms into a prefix filter string for the WABP server.
 * compute recurses through compound terms: NOT wraps its first child as "(!x)", while AND and OR
 * write "&" or "|" followed by each child in parentheses. Leaf terms go through computeTerm, which
 * maps short field keys to WABP paths and widens inexact values to substring matches. For example,
 * AND of inexact fn=Jo and exact ln=Doe yields "&(person/givenname=*Jo*)(person/surname=Doe)"; an
 * outermost AND, OR or leaf result has no enclosing parentheses.
 */
package com.sun.addressbook.wabp;

import com.sun.addressbook.ABDebug;
import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABStoreException;

public class WabpABSearchTerm extends ABSearchTerm {

    public WabpABSearchTerm(String name, String value, boolean exact) {
	super(name, value, exact);
    }

    public WabpABSearchTerm(ABSearchTerm sTerm, int op) throws ABStoreException {
        super(sTerm, op);
    }

    public WabpABSearchTerm(ABSearchTerm sTerms[], int op) throws ABStoreException {    
        super(sTerms, op);
    }

    @Override
    public Object compute() throws ABStoreException {
	String summarySearchFilter = null;
	String op = null;

	if (terms != null) {
	    if (this.op == NOT) {
		// Only terms[0] is used, and the result is returned early, before the debug log below.
		summarySearchFilter = "(!" + terms[0].compute() + ")";
		return summarySearchFilter;
            } else if (this.op == AND) {
		op = "&";
	    } else if (this.op == OR) {
		op = "|";
	    } else {
		String msg = "WabpABSearchTerm: invalid operator: " + this.op
		    + ". Operator can only be one of AND/OR/NOT";
		throw new ABStoreException(msg);
	    }
	    summarySearchFilter = op;
	    // A child leaf "a=b" becomes "(a=b)" and a nested compound "&(x)(y)" becomes "(&(x)(y))",
	    // so nesting stays well formed.
	    for(int i = 0; i < terms.length; i++)
		summarySearchFilter += "(" + terms[i].compute() + ")";
	    
	} else {
	    summarySearchFilter = computeTerm(this);
	}
	ABDebug.logMessage("WabpABSearchTerm: compute search filter = "
	    + summarySearchFilter);
	return summarySearchFilter;
    }

    private String computeTerm(ABSearchTerm sTerm) {
	String summarySearchFilterTerm = null;
	String attrName = null;
	String attrValue = null;
	String tmpAttrValue = sTerm.getValue();

	/*
	 * Non-exact searches without a wildcard of their own
	 * are turned into substring matches ("*val*").
	 */
	if (!sTerm.isExact() && 
	    tmpAttrValue != null && tmpAttrValue.indexOf('*') < 0)
	    attrValue = "*" + tmpAttrValue + "*";
	else
	    attrValue = tmpAttrValue;

	// The any key searches the display name only, with the value already widened above.
	if (sTerm.getName().equals("any")) {
	    summarySearchFilterTerm =
		WabpABConstants.WABP_ENTRY_DISPLAYNAME + "="+ attrValue;
	}
	else {

	    attrName = sTerm.getName();
	    
	    // Keys not listed here pass through unchanged as the attribute name, so a WABP path can be
	    // given directly.
	    if(attrName.equals("fn")) {
		attrName = WabpABConstants.WABP_PERSON_GIVENNAME;
	    } else if (attrName.equals("ln")) {
		attrName = WabpABConstants.WABP_PERSON_SURNAME;
	    } else if (attrName.equals("cn")) {
		attrName = WabpABConstants.WABP_ENTRY_DISPLAYNAME;
	    } else if (attrName.equals("em")) {
		attrName = WabpABConstants.WABP_EMAIL;
	    } else if (attrName.equals("bp")) {
		attrName = WabpABConstants.WABP_PHONE_WORK;
	    } else if (attrName.equals("fp")) {
		attrName = WabpABConstants.WABP_PHONE_FAX;
	    } else if (attrName.equals("hp")) {
		attrName = WabpABConstants.WABP_PHONE_HOME;
	    } else if (attrName.equals("mp")) {
		attrName = WabpABConstants.WABP_PHONE_MOBILE;
	    } else if (attrName.equals("pp")) {
		attrName = WabpABConstants.WABP_PHONE_PAGER;
	    } 
	    
	    summarySearchFilterTerm = attrName + "=" + attrValue;
	}

	ABDebug.logMessage("WabpABSearchTerm: compute term = " +
			   summarySearchFilterTerm);
	return summarySearchFilterTerm;
    }
}
