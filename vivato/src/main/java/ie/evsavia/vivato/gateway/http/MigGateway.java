package ie.evsavia.vivato.gateway.http;

/**
 * Posts messages to a MIG server over HTTP.
 */
public class MigGateway extends HttpGateway {
}
