package ie.evsavia.vivato.gateway.tmobile;

import ie.evsavia.vivato.gateway.http.HttpGateway;

/**
 * Posts messages to an ATK server over HTTP.
 */
public class AtkGateway extends HttpGateway {
}
