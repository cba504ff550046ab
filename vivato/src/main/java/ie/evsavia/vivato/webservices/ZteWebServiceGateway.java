package ie.evsavia.vivato.webservices;

/**
 * The USSD web-service gateway of ZTE.
 */
public class ZteWebServiceGateway extends WebServiceGateway {
}
