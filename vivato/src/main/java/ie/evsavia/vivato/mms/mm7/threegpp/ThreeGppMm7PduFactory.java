package ie.evsavia.vivato.mms.mm7.threegpp;

import ie.evsavia.vivato.XMLUtils;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.mms.mm7.Mm7PduFactory;

/**
 * MM7 messages of the 3GPP schema (TS 23.140) of the namespace given. The source goes as a short
 * code when it is up to 8 digits without "+" (unless dontUseShortCode), the addresses holding "@" as
 * RFC 2822 addresses, the others as numbers.
 */
public class ThreeGppMm7PduFactory implements Mm7PduFactory {

    /**
     * The folder of the schemas; the namespaces are this and e.g. "REL-5-MM7-1-0".
     */
    public static final String SCHEMAS = "http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/";

    private String namespace;
    private boolean dontUseShortCode;

    public String createSubmitReq(String transactionId, VivatoMessage message, String contentId) {
        StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        b.append("<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Header>");
        b.append("<mm7:TransactionID xmlns:mm7=\"").append(namespace).append("\" env:mustUnderstand=\"1\">");
        b.append(XMLUtils.encodeString(transactionId)).append("</mm7:TransactionID></env:Header><env:Body>");
        // MM7Version of the schema: 5.3.0 for REL-5-MM7-1-0, 5.6.0 for REL-5-MM7-1-2
        b.append("<SubmitReq xmlns=\"").append(namespace).append("\"><MM7Version>");
        b.append(namespace.endsWith("1-2") ? "5.6.0" : "5.3.0").append("</MM7Version><SenderIdentification>");
        if (message.getSource() != null) {
            b.append("<SenderAddress>").append(address(message.getSource(), !dontUseShortCode)).append("</SenderAddress>");
        }
        b.append("</SenderIdentification><Recipients><To>").append(address(message.getDestination(), false));
        b.append("</To></Recipients><Content href=\"cid:").append(contentId).append("\"/></SubmitReq>");
        return b.append("</env:Body></env:Envelope>\n").toString();
    }

    private static String address(String a, boolean shortCode) {
        String tag = a != null && a.indexOf('@') >= 0 ? "RFC2822Address"
                : shortCode && a != null && a.matches("[0-9]{1,8}") ? "ShortCode" : "Number";
        return "<" + tag + ">" + XMLUtils.encodeString(a) + "</" + tag + ">";
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public boolean isDontUseShortCode() {
        return dontUseShortCode;
    }

    public void setDontUseShortCode(boolean dontUseShortCode) {
        this.dontUseShortCode = dontUseShortCode;
    }
}
