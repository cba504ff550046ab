package ie.evsavia.vivato;

import ie.evsavia.vivato.container.VivatoComponent;

/**
 * A component that messages can be sent to.
 */
public interface MessageDestinationComponent extends VivatoComponent {
}
