/*
 * Matches a message against a list of name/value criteria, all of which must hold for the route to
 * apply; an empty list matches every message. valueOf resolves a criterion to a string, first
 * through the router's own lookups, then a bean property, then a message attribute. encodeCriteria
 * and decodeCriteria turn the list into and out of name=value pairs joined by commas.
 */
package ie.evsavia.vivato.router;

import ie.evsavia.vivato.message.VivatoMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * A route for messages that meet all its criteria. A criterion names a field of the message
 * (source, destination, userField1...), one of its attributes (MobileNetwork...), or contenttype,
 * lastnetwork, lastapplication or serviceprovider; it is met when that value equals the
 * criterion's, ignoring case, or starts with it when the criterion's ends with '*'.
 */
public class AttributesRoute extends Route {

    private List attributes = new ArrayList();

    public String getType() {
        return "attributes";
    }

    public int getNumberAttributes() {
        return attributes.size();
    }

    public List getAttributes() {
        return attributes;
    }

    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }

    protected boolean matches(VivatoMessage message) throws Exception {
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            Attribute a = (Attribute) i.next();
            String value = valueOf(a.getCriteria(), message);
            String wanted = a.getValue().toLowerCase();
            // A missing value fails the criterion, whatever the wanted value is.
            if (value == null || !(wanted.endsWith("*") ? value.toLowerCase().startsWith(wanted.substring(0, wanted.length() - 1))
                    : value.equalsIgnoreCase(wanted))) {
                return false;
            }
        }
        return true;
    }

    private String valueOf(String criteria, VivatoMessage message) throws Exception {
        if (criteria.equals("contenttype")) {
            // Parameters after ';' are dropped, so "text/plain; charset=utf-8" compares as
            // "text/plain".
            return message.getContentType() == null ? null : message.getContentType().split(";")[0].trim();
        } else if (criteria.equals("lastnetwork")) {
            return getRouter().getLastNetwork(message);
        } else if (criteria.equals("lastapplication")) {
            return getRouter().getLastApplication(message);
        } else if (criteria.equals("serviceprovider")) {
            return getRouter().getServiceProvider(message);
        }
        try {
            // A property that does not exist throws and is ignored. A property whose value is null
            // also falls through, so the message attribute of that name is tried next.
            Object value = PropertyUtils.getProperty(message, criteria);
            if (value != null) {
                return value.toString();
            }
        } catch (Exception notAField) {
        }
        return message.getStringAttribute(criteria);
    }

    protected String encodeCriteria() {
        StringBuffer s = new StringBuffer();
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            Attribute a = (Attribute) i.next();
            // Each name and value passes through encode and is joined by '='. Pairs are separated
            // by commas, with none after the last.
            s.append(encode(a.getCriteria())).append('=').append(encode(a.getValue())).append(i.hasNext() ? "," : "");
        }
        return s.toString();
    }

    protected void decodeCriteria(String[] criteria) {
        for (int i = 0; i < criteria.length; i++) {
            int eq = criteria[i].indexOf('=');
            // Pieces without '=' or with an empty name are skipped, and the value is everything
            // after the first '='. Decoded criteria are appended to the existing list, not
            // replacing it.
            if (eq > 0) {
                attributes.add(new Attribute(decode(criteria[i].substring(0, eq)), decode(criteria[i].substring(eq + 1))));
            }
        }
    }

    /**
     * One criterion: its name (e.g. "contenttype") and value.
     */
    public static class Attribute {
        private final String criteria;
        private final String value;

        public Attribute(String criteria, String value) {
            this.criteria = criteria;
            this.value = value;
        }

        public String getCriteria() {
            return criteria;
        }

        public String getValue() {
            return value;
        }
    }
}
