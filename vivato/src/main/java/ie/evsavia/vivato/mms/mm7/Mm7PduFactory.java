package ie.evsavia.vivato.mms.mm7;

import ie.evsavia.vivato.message.VivatoMessage;

/**
 * Builds the MM7 messages of one MMSC kind.
 */
public interface Mm7PduFactory {

    /**
     * @return the SOAP envelope of a SubmitReq for the message, its content referred to as
     *         cid:contentId
     */
    String createSubmitReq(String transactionId, VivatoMessage message, String contentId);
}
