/*
 * Holds the settings of an HTTP application that web-service gateways and routers can name as
 * their destination, since it implements WebServiceDestinationComponent. The container fills the
 * four values through the setters whose property names the properties array lists.
 */
package ie.evsavia.vivato.webservices;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

/**
 * An application reached over HTTP at serverUrl by web-service requests (timeouts in
 * milliseconds); the requests are made by the server web application.
 */
public class WebServiceApplication extends AbstractVivatoComponent implements ContainerConfigurable,
        WebServiceDestinationComponent {

    /**
     * Each name matches a getter and setter pair in this class.
     */
    private static final String[] properties = {"description", "serverUrl", "connectionTimeout", "socketTimeout"};

    /**
     * Null until setServerUrl is called.
     */
    private String serverUrl;
    /**
     * Both timeouts are plain ints in milliseconds and stay 0 unless set.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private String description;

    public String[] getConfigurableProperties() {
        return properties;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
