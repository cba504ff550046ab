package ie.evsavia.vivato.mms.mm7.threegpp;

import ie.evsavia.vivato.mms.mm7.Mm7PduFactory;

/**
 * MM7 messages of the 3GPP schema.
 */
public class ThreeGppMm7PduFactory implements Mm7PduFactory {

    private String namespace;
    private boolean dontUseShortCode;

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setDontUseShortCode(boolean dontUseShortCode) {
        this.dontUseShortCode = dontUseShortCode;
    }
}
