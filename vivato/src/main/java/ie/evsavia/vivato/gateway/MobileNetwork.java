/*
 * Holds a network id with its mcc and mnc as container-set properties, in the order listed in
 * properties. Gateway.received copies the id into the "MobileNetwork" attribute of each inbound
 * message when a gateway has a network set.
 */
package ie.evsavia.vivato.gateway;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

/**
 * A mobile network: its id, country code and network code.
 */
public class MobileNetwork extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"networkId", "mcc", "mnc"};

    private String networkId;
    private String mcc;
    private String mnc;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }
}
