package ie.evsavia.vivato.router;

import ie.evsavia.vivato.container.VivatoComponent;

/**
 * A component routes can name as a destination.
 */
public interface RouteDestination extends VivatoComponent {
}
