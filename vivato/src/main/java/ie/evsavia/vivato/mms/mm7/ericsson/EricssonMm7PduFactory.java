package ie.evsavia.vivato.mms.mm7.ericsson;

import ie.evsavia.vivato.mms.mm7.threegpp.ThreeGppMm7PduFactory;

/**
 * The console's "ericsson" MM7 configuration: the 3GPP messages of schema REL-5-MM7-1-0, with
 * short codes.
 */
public class EricssonMm7PduFactory extends ThreeGppMm7PduFactory {

    public EricssonMm7PduFactory() {
        setNamespace(SCHEMAS + "REL-5-MM7-1-0");
    }
}
