package ie.evsavia.sms.smpp;

import ie.evsavia.sms.SmsDeviceStandIn;

/**
 * Stand-in for the SMS library's SMPP connection to an SMSC, neither of which is in the project:
 * needs the SMSC's host and port and the system id; see SmsDeviceStandIn.
 */
public class SmppConnection extends SmsDeviceStandIn {

    protected String[] getRequiredProperties() {
        return new String[] {"host", "port", "id"};
    }
}
