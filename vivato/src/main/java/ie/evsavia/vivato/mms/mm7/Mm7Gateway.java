package ie.evsavia.vivato.mms.mm7;

import ie.evsavia.vivato.gateway.Gateway;

/**
 * Sends MMS to an MMSC over MM7.
 */
public class Mm7Gateway extends Gateway {

    private String serverUrl;
    private Mm7PduFactory mm7PduFactory;

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setMm7PduFactory(Mm7PduFactory mm7PduFactory) {
        this.mm7PduFactory = mm7PduFactory;
    }
}
