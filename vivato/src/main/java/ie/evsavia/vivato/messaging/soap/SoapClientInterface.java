package ie.evsavia.vivato.messaging.soap;

import ie.evsavia.vivato.messaging.ClientInterface;

/**
 * The client fetches its messages with SOAP requests to the server web application.
 */
public class SoapClientInterface extends ClientInterface {
}
