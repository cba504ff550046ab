package ie.evsavia.vivato.router;

import ie.evsavia.vivato.message.VivatoMessage;

/**
 * A route for delivery receipts: messages of content type message/delivery-status (RFC 3464).
 */
public class DeliveryReceiptRoute extends Route {

    public String getType() {
        return "deliveryreceipt";
    }

    protected boolean matches(VivatoMessage message) {
        String type = message.getContentType();
        return type != null && type.split(";")[0].trim().equalsIgnoreCase("message/delivery-status");
    }
}
