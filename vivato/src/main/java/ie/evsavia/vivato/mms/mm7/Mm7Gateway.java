package ie.evsavia.vivato.mms.mm7;

import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.gateway.http.HttpGateway;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.mms.mm7.ericsson.EricssonMm7PduFactory;
import ie.evsavia.vivato.mms.mm7.threegpp.ThreeGppMm7PduFactory;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends MMS to an MMSC over MM7: each message as a SubmitReq built by the mm7PduFactory, in a SOAP
 * POST to serverUrl (multipart/related: the envelope, then the content). An answer with HTTP 200
 * and a status code 1xxx means sent; any other fails.
 */
public class Mm7Gateway extends HttpGateway {

    private static final String[] properties = withProperties(new String[] {"serverUrl", "connectionTimeout",
            "socketTimeout", "mm7Config"});

    private Mm7PduFactory mm7PduFactory;

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * @return the id the MMSC gave
     */
    protected String sendOverLink(VivatoMessage m) throws Exception {
        if (mm7PduFactory == null) {
            throw new VivatoComponentException("No MM7 configuration");
        }
        String boundary = UUID.randomUUID().toString();
        String id = m.getMessageId() == null ? boundary : m.getMessageId();
        String type = m.getContentType() == null ? "text/plain" : m.getContentType();
        if (type.startsWith("text/") && type.indexOf("charset") < 0) {
            type += "; charset=utf-8";
        }
        String body = "--" + boundary + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-ID: <mm7-soap>\r\n\r\n"
                + mm7PduFactory.createSubmitReq(id, m, "mm7-content") + "\r\n--" + boundary + "\r\nContent-Type: " + type
                + "\r\nContent-ID: <mm7-content>\r\n\r\n" + (m.getContent() == null ? "" : m.getContent())
                + "\r\n--" + boundary + "--\r\n";
        StringBuffer answer = new StringBuffer();
        int status = post("multipart/related; boundary=\"" + boundary + "\"; type=\"text/xml\"; start=\"<mm7-soap>\"",
                body.getBytes("UTF-8"), new String[] {"SOAPAction", "\"\""}, answer);
        String code = find(answer, "StatusCode>\\s*(\\d+)");
        if (status != 200 || code == null || !code.startsWith("1")) {
            throw new IOException("The MMSC answered " + (code == null ? "HTTP " + status
                    : "MM7 status " + code + ": " + find(answer, "StatusText>([^<]*)")));
        }
        return find(answer, "MessageID>([^<]*)");
    }

    private static String find(CharSequence text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    public void setMm7PduFactory(Mm7PduFactory mm7PduFactory) {
        this.mm7PduFactory = mm7PduFactory;
    }

    /**
     * @return the console's name of the factory: ericsson, nokia or 3gpp; null for none
     */
    public String getMm7Config() {
        if (mm7PduFactory instanceof EricssonMm7PduFactory) {
            return "ericsson";
        }
        if (mm7PduFactory instanceof ThreeGppMm7PduFactory) {
            return ((ThreeGppMm7PduFactory) mm7PduFactory).isDontUseShortCode() ? "nokia" : "3gpp";
        }
        return null;
    }

    /**
     * Sets the factory of that name, as the console does: "nokia" is 3GPP REL-5-MM7-1-2 without
     * short codes, "3gpp" is REL-5-MM7-1-0.
     */
    public void setMm7Config(String config) {
        ThreeGppMm7PduFactory f = null;
        if ("ericsson".equals(config)) {
            f = new EricssonMm7PduFactory();
        } else if ("nokia".equals(config) || "3gpp".equals(config)) {
            f = new ThreeGppMm7PduFactory();
            f.setNamespace(ThreeGppMm7PduFactory.SCHEMAS + ("nokia".equals(config) ? "REL-5-MM7-1-2" : "REL-5-MM7-1-0"));
            f.setDontUseShortCode("nokia".equals(config));
        }
        mm7PduFactory = f;
    }
}
