package ie.evsavia.vivato.mms.mm7.ericsson;

import ie.evsavia.vivato.mms.mm7.Mm7PduFactory;

/**
 * MM7 messages of Ericsson's MMSC.
 */
public class EricssonMm7PduFactory implements Mm7PduFactory {
}
