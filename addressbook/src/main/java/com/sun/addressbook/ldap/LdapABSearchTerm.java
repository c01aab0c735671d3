package com.sun.addressbook.ldap;

import com.sun.addressbook.ABDebug;
import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABStoreException;

/**
 * Turns a tree of search terms into an LDAP search filter over the attributes of the entries
 * that LdapAddressBook writes.
 */
public class LdapABSearchTerm extends ABSearchTerm {

    /**
     * Short names of the search terms and the attributes they search; "any" searches the display
     * name. Other names are used as attribute names as given.
     */
    private static final String[][] ATTRIBUTE_NAMES = {
        {"fn", "givenname"}, {"ln", "sn"}, {"cn", "cn"}, {"any", "cn"}, {"em", "mail"},
        {"bp", "telephonenumber"}, {"hp", "homephone"}, {"mp", "mobile"},
        {"fp", "facsimiletelephonenumber"}, {"pp", "pager"}
    };

    public LdapABSearchTerm(String name, String value, boolean exact) {
        super(name, value, exact);
    }

    public LdapABSearchTerm(ABSearchTerm sTerm, int op) throws ABStoreException {
        super(sTerm, op);
    }

    public LdapABSearchTerm(ABSearchTerm sTerms[], int op) throws ABStoreException {
        super(sTerms, op);
    }

    /**
     * @return the filter, for example "(&(givenname=*ann*)(sn=Smith))" for AND of a substring
     *         term on fn and an exact one on ln
     */
    @Override
    public Object compute() throws ABStoreException {
        // Every form is wrapped in its own parentheses, so subterm results can be concatenated
        // directly into a valid filter.
        StringBuffer filter = new StringBuffer("(");
        if (terms != null) {
            if (this.op == NOT) {
                // Only the first subterm is negated, as for WabpABSearchTerm.
                filter.append("!").append(terms[0].compute());
            } else if (this.op == AND || this.op == OR) {
                filter.append(this.op == AND ? "&" : "|");
                for (int i = 0; i < terms.length; i++) {
                    // Subterms compute recursively. An empty array gives "(&)" or "(|)".
                    filter.append(terms[i].compute());
                }
            } else {
                throw new ABStoreException("LdapABSearchTerm: invalid operator: " + this.op
                    + ". Operator can only be one of AND/OR/NOT");
            }
        } else {
            String attrName = getName();
            for (int i = 0; i < ATTRIBUTE_NAMES.length; i++) {
                // Matching is case-sensitive and stops at the first hit. An unknown name is used
                // as it stands, so "uid" stays "uid".
                if (ATTRIBUTE_NAMES[i][0].equals(attrName)) {
                    attrName = ATTRIBUTE_NAMES[i][1];
                    break;
                }
            }
            // Escaping happens before the wildcards are added, so only the added '*' act as
            // wildcards. For example, non-exact "a*b" gives "*a\2ab*".
            String attrValue = LdapABStore.escapeFilterValue(getValue());
            // non-exact values are matched as substrings
            if (!isExact()) {
                attrValue = "*" + attrValue + "*";
            }
            filter.append(attrName).append("=").append(attrValue);
        }
        filter.append(")");
        ABDebug.logMessage("LdapABSearchTerm: compute search filter = " + filter);
        return filter.toString();
    }
}
