package ie.evsavia.vivato.messaging.rest;

import ie.evsavia.vivato.messaging.ClientInterface;

/**
 * The client fetches its messages with REST requests to the server web application.
 */
public class RestClientInterface extends ClientInterface {
}
