package ie.evsavia.vivato.receiptdatabase;

import ie.evsavia.vivato.container.VivatoComponent;

/**
 * Delivery receipts of sent messages.
 */
public interface ReceiptDatabase extends VivatoComponent {
}
