package ie.evsavia.vivato.messaging;

import ie.evsavia.vivato.XMLUtils;
import ie.evsavia.vivato.message.VivatoMessage;

import java.util.Iterator;
import java.util.Map;

/**
 * How an application gets its messages. This one keeps them in the application's queue, for
 * the client to fetch; a push interface delivers each one itself.
 */
public abstract class ClientInterface {

    /**
     * @return true if deliver hands each message to the client
     */
    public boolean isPush() {
        return false;
    }

    /**
     * Delivers a message of the application's queue; it stays queued if this throws.
     */
    public void deliver(VivatoMessage message, String application) throws Exception {
        throw new UnsupportedOperationException("The client fetches its messages");
    }

    /**
     * @return the message as a message element, its fields and attributes as child elements
     */
    public static String toXml(VivatoMessage m) {
        String[] fields = {"messageId", m.getMessageId(), "source", m.getSource(), "destination", m.getDestination(),
            "correlationId", m.getCorrelationId(), "registered", String.valueOf(m.isRegistered()), "contentType", m.getContentType(),
            "userAgent", m.getUserAgent(), "userField1", m.getUserField1(), "userField2", m.getUserField2(),
            "userField3", m.getUserField3(), "content", m.getContent()};
        StringBuffer s = new StringBuffer("<message>");
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                s.append('<').append(fields[i]).append('>').append(XMLUtils.encodeString(fields[i + 1])).append("</").append(fields[i]).append('>');
            }
        }
        for (Iterator i = m.getAttributes().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() == null) {
                continue;
            }
            s.append("<attribute name=\"").append(XMLUtils.encodeString((String) e.getKey())).append("\">");
            s.append(XMLUtils.encodeString((String) e.getValue())).append("</attribute>");
        }
        return s.append("</message>").toString();
    }
}
