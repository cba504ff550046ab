package ie.evsavia.vivato.mms.cellular;

import ie.evsavia.vivato.gateway.Gateway;

/**
 * Sends MMS through a phone's WAP connection.
 */
public class CellularMmsGateway extends Gateway {
}
