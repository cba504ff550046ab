/*
 * Pushes each message to a remote server as one SOAP 1.1 HTTP POST and treats only a 2xx answer as
 * delivered. deliver builds the envelope by string concatenation, with the application name
 * XML-escaped and the message rendered by toXml. It writes the envelope in UTF-8, then reads the
 * reply status.
 */
package ie.evsavia.vivato.messaging.soap;

import ie.evsavia.vivato.XMLUtils;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.ClientInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts each message to the client's serverUrl in a SOAP 1.1 envelope, its body a deliverMessage
 * element holding the message; any answer but 2xx leaves it queued. Timeouts in milliseconds.
 */
public class InterProvatoClientInterface extends ClientInterface {

    private String serverUrl;
    /**
     * Connect and read timeouts in milliseconds, passed straight to HttpURLConnection, where zero
     * means wait without limit.
     */
    private int connectionTimeout = 30000;
    private int socketTimeout = 30000;

    public boolean isPush() {
        return true;
    }

    public void deliver(VivatoMessage message, String application) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl).openConnection();
        c.setConnectTimeout(connectionTimeout);
        c.setReadTimeout(socketTimeout);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // An empty quoted SOAPAction, since SOAP 1.1 over HTTP expects the header to be present.
        c.setRequestProperty("SOAPAction", "\"\"");
        String soap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><deliverMessage application=\"" + XMLUtils.encodeString(application) + "\">" + toXml(message)
                + "</deliverMessage></soap:Body></soap:Envelope>";
        try (OutputStream out = c.getOutputStream()) {
            out.write(soap.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream. Draining whichever
        // stream exists before any throw lets the connection be reused.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                in.readAllBytes();
            }
        }
        // Integer division tests the status class: 204 gives 2 and passes, while 302 gives 3 and
        // throws, so the caller sees a failure.
        if (code / 100 != 2) {
            throw new IOException(serverUrl + " answered " + code + " " + c.getResponseMessage());
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
