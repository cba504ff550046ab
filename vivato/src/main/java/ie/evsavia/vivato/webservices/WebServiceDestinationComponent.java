package ie.evsavia.vivato.webservices;

/**
 * A component web-service gateways can send to.
 */
public interface WebServiceDestinationComponent extends WebServiceComponent {
}
