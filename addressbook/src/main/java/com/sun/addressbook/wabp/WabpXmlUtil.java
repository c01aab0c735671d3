/*
 * Serializes an address book entry or group into WABP XML text by joining fragment strings, and
 * parses such text back into a DOM element chosen by XPath. Each fragment method reads one or a
 * few fields from the wrapped object, escapes the values, and returns an empty string when those
 * fields are null. This lets getAbPersonXml and getGroupXml append every fragment unconditionally,
 * and absent data simply drops out. Container elements such as entry, person and postaladdress are
 * emitted only when at least one child is present. A constructor sets the instance state once;
 * parsing is static and needs no instance.
 */
package com.sun.addressbook.wabp;

import com.iplanet.xslui.xslutil.XMLDOMBuilder;
import com.iplanet.xslui.xslutil.XMLProcessingException;
import com.iplanet.xslui.xslutil.XPathTools;
import com.iplanet.xslui.xslutil.XSLProcessingException;
import com.sun.addressbook.ABStoreException;
import com.sun.addressbook.Element;
import com.sun.addressbook.Entry;
import com.sun.addressbook.Group;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

/**
 * Builds WABP XML documents for address book entries and groups, and parses
 * WABP XML back into DOM elements.
 */
public class WabpXmlUtil {
    /**
     * Set only by the Entry constructor; the Group constructor leaves it null, so every method
     * that reads it (member-of-group, person, phone, email, address and URI fragments) needs an
     * instance built from an Entry.
     */
    private Entry abEntry = null;
    /**
     * Set by both constructors; the display-name and description fragments read it, which is how
     * getGroupXml works for groups and entries alike.
     */
    private Element abElement = null;

    /** Xml utility class for Entry objects. */
    public WabpXmlUtil(Entry entry) {
        // The same object is stored in both fields, since an Entry is also an Element.
        this.abEntry = entry;
        this.abElement = entry;
    }

    /** Xml utility class for Group objects. */
    public WabpXmlUtil(Group group) {
        this.abElement = group;
    }

    /**
     * The append order fixes the element order of the output: memberofgroup comes first and weburl
     * last, and the home address always precedes the work address.
     */
    public StringBuffer getAbPersonXml() {
        StringBuffer buf = new StringBuffer();
        buf.append(getWabpXmlStart());
        buf.append(getWabpXmlAbPersonStart());
        buf.append(getWabpXmlMemberOfGroup());
        buf.append(getWabpXmlEntryElement());
        buf.append(getWabpXmlPersonElement());
        buf.append(getWabpXmlPhone());
        buf.append(getWabpXmlEmail());
        buf.append(getWabpXmlPostalAddressElement("home"));
        buf.append(getWabpXmlPostalAddressElement("work"));
        buf.append(getWabpXmlUriElement());
        buf.append(getWabpXmlAbPersonEnd());
        return (buf);
    }

    /**
     * Uses only the entry element, so it reads abElement alone and is the one document builder
     * that works on a Group-built instance.
     */
    public StringBuffer getGroupXml() {
        StringBuffer buf = new StringBuffer();
        buf.append(getWabpXmlStart());
        buf.append(getWabpXmlGroupStart());
        buf.append(getWabpXmlEntryElement());
        buf.append(getWabpXmlGroupEnd());
        return (buf);
    }

    public String getWabpXmlStart() {
        // The declared UTF-8 encoding matches the bytes getElementFromWabpXml produces when it
        // parses such text back.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    }

    public String getWabpXmlAbPersonStart() {
        return "<abperson>\n";
    }

    public String getWabpXmlAbPersonEnd() {
        return "</abperson>\n";
    }

    public String getWabpXmlEntryStart() {
        return "<entry>\n";
    }

    public String getWabpXmlEntryEnd() {
        return "</entry>\n";
    }

    public String getWabpXmlPersonStart() {
        return "<person>\n";
    }

    public String getWabpXmlPersonEnd() {
        return "</person>\n";
    }

    public String getWabpXmlGroupStart() {
        return "<group>\n";
    }

    public String getWabpXmlGroupEnd() {
        return "</group>\n";
    }

    public String getWabpXmlMemberOfGroup() {
        StringBuffer buf = new StringBuffer();
        String val = abEntry.getMemberofpabgroup();
        if (val != null) {
            buf.append("<memberofgroup>");
            buf.append(escapeXml(val));
            buf.append("</memberofgroup>");
            buf.append("\n");
        }
        return (buf.toString());
    }

    public String getWabpXmlEntryElement() {
        StringBuffer buf = new StringBuffer();
        String cn = getWabpXmlDisplayName();
        String desc = getWabpXmlDescription();
        // The child methods return empty strings for null fields, so the entry wrapper appears
        // only if a display name or description is non-null; an empty but non-null value still
        // yields its tags and counts as present.
        if (cn.length() > 0 || desc.length() > 0) {
            buf.append(getWabpXmlEntryStart());
            buf.append(cn);
            buf.append(desc);
            buf.append(getWabpXmlEntryEnd());
        }
        return (buf.toString());
    }

    public String getWabpXmlPersonElement() {
        StringBuffer buf = new StringBuffer();
        String fn = getWabpXmlGivenName();
        String ln = getWabpXmlSurName();
        String dob = getWabpXmlDateBirthday();
        // Same rule as the entry element: the person wrapper is emitted only when the given name,
        // surname or birthday is non-null.
        if (fn.length() > 0 || ln.length() > 0 || dob.length() > 0) {
            buf.append(getWabpXmlPersonStart());
            buf.append(fn);
            buf.append(ln);
            buf.append(dob);
            buf.append(getWabpXmlPersonEnd());
        }
        return (buf.toString());
    }

    // entry element
    public String getWabpXmlDisplayName() {
        StringBuffer buf = new StringBuffer();
        // Reads abElement rather than abEntry, so this fragment also works for groups.
        String val = abElement.getCn();
        if (val != null) {
            buf.append("<displayname>");
            buf.append(escapeXml(val));
            buf.append("</displayname>");
            buf.append("\n");
        }
        return (buf.toString());
    }

    public String getWabpXmlDescription() {
        StringBuffer buf = new StringBuffer();
        String val = abElement.getDescription();
        if (val != null) {
            buf.append("<description>");
            buf.append(escapeXml(val));
            buf.append("</description>");
            buf.append("\n");
        }
        return (buf.toString());
    }

    // person element
    public String getWabpXmlGivenName() {
        StringBuffer buf = new StringBuffer();
        String val = abEntry.getFn();
        if (val != null) {
            buf.append("<givenname>");
            buf.append(escapeXml(val));
            buf.append("</givenname>");
            buf.append("\n");
        }
        return (buf.toString());
    }

    public String getWabpXmlSurName() {
        StringBuffer buf = new StringBuffer();
        String val = abEntry.getLn();
        if (val != null) {
            buf.append("<surname>");
            buf.append(escapeXml(val));
            buf.append("</surname>");
            buf.append("\n");
        }
        return (buf.toString());
    }

    public String getWabpXmlDateBirthday() {
        StringBuffer buf = new StringBuffer();
        String val = abEntry.getDob();
        if (val != null) {
            // The birthday is escaped and copied as stored; no date format is checked here.
            buf.append("<date type=\"birthday\">");
            buf.append(escapeXml(val));
            buf.append("</date>");
            buf.append("\n");
        }
        return (buf.toString());
    }

    public String getWabpXmlPhone() {
        StringBuffer buf = new StringBuffer();
        String bp = abEntry.getBp();
        String hp = abEntry.getHp();
        String mp = abEntry.getMp();
        String fp = abEntry.getFp();
        String pp = abEntry.getPp();
        // The priority counts only the numbers actually written, in the fixed order work, home,
        // mobile, pager, fax, so the priorities stay consecutive. For example, with only home and
        // fax set, home gets priority 1 and fax priority 2.
        int priority = 1;
        if (bp != null) {
            buf.append("<phone priority=\"");
            buf.append(priority);
            buf.append("\" type=\"work\">");
            buf.append(escapeXml(bp));
            buf.append("</phone>");
            buf.append("\n");
            priority++;
        }
        if (hp != null) {
            buf.append("<phone priority=\"");
            buf.append(priority);
            buf.append("\" type=\"home\">");
            buf.append(escapeXml(hp));
            buf.append("</phone>");
            buf.append("\n");
            priority++;
        }
        if (mp != null) {
            buf.append("<phone priority=\"");
            buf.append(priority);
            buf.append("\" type=\"mobile\">");
            buf.append(escapeXml(mp));
            buf.append("</phone>");
            buf.append("\n");
            priority++;
        }
        // Pager is emitted before fax even though fax is read first, so reordering these blocks
        // changes which number gets which priority.
        if (pp != null) {
            buf.append("<phone priority=\"");
            buf.append(priority);
            buf.append("\" type=\"pager\">");
            buf.append(escapeXml(pp));
            buf.append("</phone>");
            buf.append("\n");
            priority++;
        }
        if (fp != null) {
            buf.append("<phone priority=\"");
            buf.append(priority);
            buf.append("\" type=\"fax\">");
            buf.append(escapeXml(fp));
            buf.append("</phone>");
            buf.append("\n");
            priority++;
        }
        return (buf.toString());
    }

    public String getWabpXmlEmail() {
        StringBuffer buf = new StringBuffer();
        String em = abEntry.getEm();
        String sms = abEntry.getSmsId();
        // Unlike phones, email priorities are fixed: an sms address gets priority 2 even when no
        // work address exists.
        if (em != null) {
            buf.append("<email priority=\"1\" type=\"work\">");
            buf.append(escapeXml(em));
            buf.append("</email>");
            buf.append("\n");
        }
        if (sms != null) {
            buf.append("<email priority=\"2\" type=\"sms\">");
            buf.append(escapeXml(sms));
            buf.append("</email>");
            buf.append("\n");
        }
        return (buf.toString());
    }

    public String getWabpXmlPostalAddressElement(String type) {
        StringBuffer buf = new StringBuffer();
        String street = null;
        String city = null;
        String state = null;
        String zip = null;
        String country = null;

        // Only the exact string home selects the home fields; any other value, including work or
        // null, selects the business fields.
        if ((type != null) && type.equals("home")) {
            street = this.abEntry.getHomeStreet();
            city = this.abEntry.getHomeCity();
            state = this.abEntry.getHomeState();
            zip = this.abEntry.getHomeZip();
            country = this.abEntry.getHomeCountry();
        } else {
            street = this.abEntry.getBusinessStreet();
            city = this.abEntry.getBusinessCity();
            state = this.abEntry.getBusinessState();
            zip = this.abEntry.getBusinessZip();
            country = this.abEntry.getBusinessCountry();
        }
        // The wrapper is written only if at least one of the five fields is non-null, so an entry
        // with no address of this kind contributes nothing.
        if (street != null || city != null || state != null ||
            zip != null || country != null) {
            buf.append("<postaladdress type=\"");
            // The attribute carries the caller's type, not the field set chosen, and
            // String.valueOf turns a null type into the text null.
            buf.append(escapeXml(String.valueOf(type)));
            buf.append("\">\n");
            if (street != null) {
                buf.append("<street>");
                buf.append(escapeXml(street));
                buf.append("</street>");
                buf.append("\n");
            }
            if (city != null) {
                buf.append("<city>");
                buf.append(escapeXml(city));
                buf.append("</city>");
                buf.append("\n");
            }
            // The postal code is written before the state, not in the order the fields were read.
            if (zip != null) {
                buf.append("<postalcode>");
                buf.append(escapeXml(zip));
                buf.append("</postalcode>");
                buf.append("\n");
            }
            if (state != null) {
                buf.append("<state>");
                buf.append(escapeXml(state));
                buf.append("</state>");
                buf.append("\n");
            }
            if (country != null) {
                buf.append("<country>");
                buf.append(escapeXml(country));
                buf.append("</country>");
                buf.append("\n");
            }
            buf.append("</postaladdress>\n");
        }
        return (buf.toString());
    }

    public String getWabpXmlUriElement() {
        StringBuffer buf = new StringBuffer();
        String val = abEntry.getUri();
        if (val != null) {
            // A single URI is wrapped as a weburl with fixed priority 1 and an inner urladdr
            // element.
            buf.append("<weburl priority=\"1\">\n");
            buf.append("<urladdr>");
            buf.append(escapeXml(val));
            buf.append("</urladdr>");
            buf.append("\n");
            buf.append("</weburl>\n");
        }
        return (buf.toString());
    }

    /**
     * The value must be non-null, because val.length() is called at once. All five XML special
     * characters are escaped, so the result is safe in both element text and double-quoted
     * attributes. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeXml(String val) {
        StringBuffer sb = new StringBuffer(val.length());
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses an XML StringBuffer and returns the first DOM Element matching
     * the given XPath.
     *
     * @param xml
     *            StringBuffer
     * @param type
     *            String XPath of the element
     */
    public static org.w3c.dom.Element getElementFromWabpXml(StringBuffer xml,
        String type) throws ABStoreException {
        org.w3c.dom.Element element = null;
        XMLDOMBuilder builder = null;
        Document document = null;
        // xml to doc
        try {
            builder = new XMLDOMBuilder();
            document = builder.newDocument();
            // The text is encoded as UTF-8 bytes to match the encoding declared by getWabpXmlStart
            // before the builder parses it.
            document = builder.parse(new ByteArrayInputStream(
                xml.toString().getBytes(StandardCharsets.UTF_8)), false);
            // The first node matching the XPath is cast to a DOM Element, so the path must select
            // an element node.
            element = (org.w3c.dom.Element)XPathTools.getFirstNodeByXPath(
                document, type);
        } catch (XMLProcessingException xme) {
            // Parse failures and XPath lookup failures are both rethrown as ABStoreException with
            // the cause text appended, so callers handle a single checked type while the message
            // still tells the two apart.
            throw new ABStoreException(
                "WabpAddressBook: failed to parse wabp xml document. " + xme);
        } catch (XSLProcessingException xse) {
            throw new ABStoreException(
                "WabpAddressBook: could not find element "
                    + type + "in wabp xml document. " + xse);
        }
        return (element);
    }
}
