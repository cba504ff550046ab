package ie.evsavia.vivato;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

/**
 * Settings of the hosting platform: the public address of this server, for links the platform
 * sends out.
 */
public class PlatformServices extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"serverBaseUrl"};

    private String serverBaseUrl;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public String getServerBaseUrl() {
        return serverBaseUrl;
    }

    public void setServerBaseUrl(String serverBaseUrl) {
        this.serverBaseUrl = serverBaseUrl;
    }
}
