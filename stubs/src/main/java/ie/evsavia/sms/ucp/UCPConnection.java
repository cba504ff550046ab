package ie.evsavia.sms.ucp;

import ie.evsavia.sms.SmsDeviceStandIn;

/**
 * Stand-in for the SMS library's UCP/EMI connection to an SMSC, neither of which is in the
 * project: needs the SMSC's host and port; see SmsDeviceStandIn.
 */
public class UCPConnection extends SmsDeviceStandIn {

    protected String[] getRequiredProperties() {
        return new String[] {"host", "port"};
    }
}
