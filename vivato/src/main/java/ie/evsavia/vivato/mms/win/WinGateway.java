package ie.evsavia.vivato.mms.win;

import ie.evsavia.vivato.gateway.http.HttpGateway;

/**
 * Posts MMS to a WIN server over HTTP.
 */
public class WinGateway extends HttpGateway {
}
