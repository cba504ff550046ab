package ie.evsavia.wapstack.wml;

import ie.evsavia.wapstack.wsp.WspNetworkLayer;
import ie.evsavia.wapstack.wsp.WspReplyPacket;
import ie.evsavia.wapstack.wtp.WtpProtocolException;

/**
 * Loads WAP pages through the WSP network layer. The body is returned as received (WMLC is not
 * decoded).
 */
public class WmlBrowser {
    private WspNetworkLayer networkLayer;

    public void setNetworkLayer(WspNetworkLayer networkLayer) {
        this.networkLayer = networkLayer;
    }

    /**
     * The reply, whatever its status; an abort or timeout throws.
     */
    public WspReplyPacket load(String url) throws WtpProtocolException {
        return networkLayer.get(url);
    }
}
