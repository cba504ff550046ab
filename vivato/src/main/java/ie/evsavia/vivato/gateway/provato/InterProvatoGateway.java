package ie.evsavia.vivato.gateway.provato;

import ie.evsavia.vivato.gateway.http.HttpGateway;

/**
 * Posts messages to another instance of the platform.
 */
public class InterProvatoGateway extends HttpGateway {
}
