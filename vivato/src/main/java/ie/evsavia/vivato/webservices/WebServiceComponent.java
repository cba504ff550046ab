package ie.evsavia.vivato.webservices;

import ie.evsavia.vivato.container.VivatoComponent;

/**
 * A component of the web-service side.
 */
public interface WebServiceComponent extends VivatoComponent {
}
