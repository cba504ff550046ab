package ie.evsavia.sms.modem;

import ie.evsavia.sms.SmsDeviceStandIn;

/**
 * Stand-in for the SMS library's GSM modem (AT commands on a serial port), which is not in the
 * project: needs the serial device and its speed; see SmsDeviceStandIn.
 */
public class GsmModem extends SmsDeviceStandIn {

    protected String[] getRequiredProperties() {
        return new String[] {"device", "speed"};
    }
}
