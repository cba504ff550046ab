package ie.evsavia.sms.cimd;

import ie.evsavia.sms.SmsDeviceStandIn;

/**
 * Stand-in for the SMS library's CIMD2 connection to an SMSC, neither of which is in the project:
 * needs the SMSC's host and port, the user id and its password; see SmsDeviceStandIn.
 */
public class CimdConnection extends SmsDeviceStandIn {

    protected String[] getRequiredProperties() {
        return new String[] {"host", "port", "id", "pass"};
    }
}
