/*
 * Checks, without a server, the filter expressions WabpABSearchTerm builds and the XML WabpXmlUtil
 * writes for a contact.
 */
package com.sun.addressbook.wabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.addressbook.ABSearchTerm;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.Entry;

import org.junit.Test;

public class WabpXmlTest {

    @Test
    public void searchTermsComputePrefixFilters() throws Exception {
        // Field names map to paths: fn becomes person/givenname, em becomes email, mp becomes
        // phone[@type='mobile'], any becomes entry/displayname, and memberofgroup is kept as is.
        ABSearchTerm fn = new WabpABSearchTerm("fn", "ann", false);
        ABSearchTerm em = new WabpABSearchTerm("em", "a*@x.org", false);
        ABSearchTerm mp = new WabpABSearchTerm("mp", "555", true);
        assertEquals("person/givenname=*ann*", fn.compute());
        // A non-exact email term gets no added wildcards, unlike first name and any, which are
        // wrapped in *.
        assertEquals("email=a*@x.org", em.compute());
        assertEquals("entry/displayname=*Jo*", new WabpABSearchTerm("any", "Jo", false).compute());
        assertEquals("memberofgroup=7", new WabpABSearchTerm("memberofgroup", "7", true).compute());
        // AND and OR put the operator first, followed by each part in parentheses; NOT puts the !
        // inside the parentheses.
        assertEquals("&(person/givenname=*ann*)(phone[@type='mobile']=555)",
            new WabpABSearchTerm(new ABSearchTerm[] {fn, mp}, ABSearchTerm.AND).compute());
        assertEquals("|(email=a*@x.org)(phone[@type='mobile']=555)",
            new WabpABSearchTerm(new ABSearchTerm[] {em, mp}, ABSearchTerm.OR).compute());
        assertEquals("(!person/givenname=*ann*)",
            new WabpABSearchTerm(fn, ABSearchTerm.NOT).compute());
        try {
            new WabpABSearchTerm(fn, 3).compute();
            fail("operator 3 accepted");
        } catch (ABStoreException e) {
            assertEquals("WabpABSearchTerm: invalid operator: 3. Operator can only be one of "
                         + "AND/OR/NOT", e.getMessage());
        }
    }

    @Test
    public void contactXmlHasEveryFieldEscaped() {
        // Each position gets a distinct value so the XML shows where each field goes. For example,
        // "4" in the twentieth position becomes the fax number and "5" in the twenty-first the
        // pager. The values "u1", "book1" and "0" do not appear in the output.
        Entry entry = new Entry("u1", "Ann", "O'Neil", "O'Neil, Ann", "a&b@x.org", "<vip>",
            "1", "2", "3", "1 Home St", "Hometown", "HS", "11111", "Homeland",
            "2 Work Rd", "Worktown", "WS", "22222", "Workland", "4", "5", "1970-01-01",
            "http://x.org/?a=1&b=2", "book1", "7", "sms@x.org", "0");
        // The apostrophe, angle brackets and ampersands are escaped. Phone priorities run work,
        // home, mobile, pager, fax, and each address is written as street, city, postal code,
        // state, country, whatever order the constructor takes them in.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<abperson>\n"
            + "<memberofgroup>7</memberofgroup>\n"
            + "<entry>\n<displayname>O&apos;Neil, Ann</displayname>\n"
            + "<description>&lt;vip&gt;</description>\n</entry>\n"
            + "<person>\n<givenname>Ann</givenname>\n<surname>O&apos;Neil</surname>\n"
            + "<date type=\"birthday\">1970-01-01</date>\n</person>\n"
            + "<phone priority=\"1\" type=\"work\">1</phone>\n"
            + "<phone priority=\"2\" type=\"home\">2</phone>\n"
            + "<phone priority=\"3\" type=\"mobile\">3</phone>\n"
            + "<phone priority=\"4\" type=\"pager\">5</phone>\n"
            + "<phone priority=\"5\" type=\"fax\">4</phone>\n"
            + "<email priority=\"1\" type=\"work\">a&amp;b@x.org</email>\n"
            + "<email priority=\"2\" type=\"sms\">sms@x.org</email>\n"
            + "<postaladdress type=\"home\">\n<street>1 Home St</street>\n<city>Hometown</city>\n"
            + "<postalcode>11111</postalcode>\n<state>HS</state>\n<country>Homeland</country>\n"
            + "</postaladdress>\n"
            + "<postaladdress type=\"work\">\n<street>2 Work Rd</street>\n<city>Worktown</city>\n"
            + "<postalcode>22222</postalcode>\n<state>WS</state>\n<country>Workland</country>\n"
            + "</postaladdress>\n"
            + "<weburl priority=\"1\">\n<urladdr>http://x.org/?a=1&amp;b=2</urladdr>\n</weburl>\n"
            + "</abperson>\n", new WabpXmlUtil(entry).getAbPersonXml().toString());
    }
}
