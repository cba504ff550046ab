package ie.evsavia.vivato.mms.smtp;

import ie.evsavia.vivato.gateway.email.SmtpGateway;

/**
 * Sends MMS over SMTP: each message as a mail, as the SMTP gateway does, to the port smtpPort.
 */
public class MmsGateway extends SmtpGateway {

    private static final String[] properties = withProperties(new String[] {"mailHost", "smtpPort",
            "defaultFromAddress"});

    public String[] getConfigurableProperties() {
        return properties;
    }

    public String getSmtpPort() {
        return String.valueOf(getPort());
    }

    public void setSmtpPort(String smtpPort) {
        setPort(Integer.parseInt(smtpPort.trim()));
    }
}
