package ie.evsavia.vivato.webservices;

import ie.evsavia.vivato.router.GenericRouter;

/**
 * Routes web-service requests; its routes and settings are kept, the requests are handled by the
 * server web application.
 */
public class WebServiceRouter extends GenericRouter implements WebServiceDestinationComponent {
}
