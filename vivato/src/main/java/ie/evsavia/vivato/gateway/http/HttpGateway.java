package ie.evsavia.vivato.gateway.http;

import ie.evsavia.vivato.gateway.Gateway;
import ie.evsavia.vivato.message.VivatoMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts each message over HTTP to serverUrl. Connecting checks that the server takes connections. A
 * post that fails, or that the server does not answer with 2xx, leaves the message queued: it is
 * tried again after connecting again. Timeouts are in milliseconds; 0 means 30 seconds.
 */
public abstract class HttpGateway extends Gateway {

    private static final String[] properties = withProperties(new String[] {"serverUrl", "connectionTimeout",
            "socketTimeout"});

    private String serverUrl;
    private int connectionTimeout;
    private int socketTimeout;

    public String[] getConfigurableProperties() {
        return properties;
    }

    protected void connectLink() throws Exception {
        URL url = new URL(serverUrl);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()),
                    timeout(connectionTimeout));
        } finally {
            socket.close();
        }
    }

    protected boolean isLinkUp() {
        return false;
    }

    /**
     * Posts the message as a form (messageId, destination, source, correlationId, registered,
     * contentType, userAgent, content).
     *
     * @return the answer's text: the id the server gave
     */
    protected String sendOverLink(VivatoMessage m) throws Exception {
        String[] fields = {"messageId", m.getMessageId(), "destination", m.getDestination(), "source", m.getSource(),
                "correlationId", m.getCorrelationId(), "registered", String.valueOf(m.isRegistered()),
                "contentType", m.getContentType(), "userAgent", m.getUserAgent(), "content", m.getContent()};
        StringBuffer form = new StringBuffer();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=');
                form.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
        }
        StringBuffer answer = new StringBuffer();
        int status = post("application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"), new String[0], answer);
        if (status / 100 != 2) {
            throw new IOException(serverUrl + " answered HTTP " + status + ": " + answer.toString().trim());
        }
        return answer.toString().trim();
    }

    /**
     * Posts the body, with the headers given as name, value pairs, to serverUrl.
     *
     * @return the answer's HTTP status; its text is appended to answer
     */
    protected int post(String contentType, byte[] body, String[] headers, StringBuffer answer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            c.setConnectTimeout(timeout(connectionTimeout));
            c.setReadTimeout(timeout(socketTimeout));
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", contentType);
            for (int i = 0; i < headers.length; i += 2) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                answer.append(new String(in.readAllBytes(), "UTF-8"));
                in.close();
            }
            return status;
        } finally {
            c.disconnect();
        }
    }

    private static int timeout(int millis) {
        return millis > 0 ? millis : 30000;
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
