package ie.evsavia.vivato;

import ie.evsavia.vivato.container.VivatoComponent;

/**
 * A component that consumes its queue and forwards messages to its destination.
 */
public interface QueueOwningComponent extends VivatoComponent {

    MessageDestinationComponent getDestination();
}
