/*
 * connectLink builds a mail session from mailHost and port and opens one SMTP transport, which
 * stays open for all sends until disconnectLink closes it. sendOverLink builds one mail per
 * message, reconnects the transport if it has closed, and returns the mail's Message-ID. isLinkUp
 * reports whether the transport is still connected; Gateway uses it to decide whether a failed
 * message is dropped or kept and the link reconnected.
 */
package ie.evsavia.vivato.gateway.email;

import ie.evsavia.vivato.gateway.Gateway;
import ie.evsavia.vivato.message.VivatoMessage;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends each message as a mail over SMTP: to its destination, from its source if that is a mail
 * address (else defaultFromAddress), with the attribute "Subject" as subject.
 */
public class SmtpGateway extends Gateway {

    private static final String[] properties = withProperties(new String[] {"defaultFromAddress", "port", "mailHost"});

    private String defaultFromAddress;
    /**
     * The usual SMTP port.
     */
    private int port = 25;
    private String mailHost;
    /**
     * Both are set by connectLink and used by sendOverLink, isLinkUp and disconnectLink.
     */
    private Session session;
    private Transport transport;

    public String[] getConfigurableProperties() {
        return properties;
    }

    protected void connectLink() throws Exception {
        Properties p = new Properties();
        // A missing host becomes an empty string in the session properties.
        p.setProperty("mail.smtp.host", mailHost == null ? "" : mailHost);
        p.setProperty("mail.smtp.port", String.valueOf(port));
        // Ten-second connect and read limits keep a stalled server from holding up the worker.
        p.setProperty("mail.smtp.connectiontimeout", "10000");
        p.setProperty("mail.smtp.timeout", "10000");
        session = Session.getInstance(p);
        transport = session.getTransport("smtp");
        transport.connect();
    }

    protected void disconnectLink() {
        try {
            // Errors while closing are logged at debug level only.
            transport.close();
        } catch (MessagingException e) {
            logger.debug("While closing", e);
        }
    }

    protected boolean isLinkUp() {
        // False when no transport was made or it has closed, so Gateway keeps the failed message
        // and reconnects.
        return transport != null && transport.isConnected();
    }

    protected String sendOverLink(VivatoMessage message) throws Exception {
        // With the transport still up, this failure makes Gateway drop the message unless a
        // failover gateway takes it.
        if (message.getDestination() == null) {
            throw new MessagingException("No destination address");
        }
        MimeMessage mail = new MimeMessage(session);
        String from = message.getSource();
        // A source with no '@', such as a phone number, gives way to defaultFromAddress.
        if (from == null || from.indexOf('@') < 0) {
            from = defaultFromAddress;
        }
        if (from == null || from.trim().length() == 0) {
            // With no usable address, JavaMail fills in its own default from address for the
            // session.
            mail.setFrom();
        } else {
            mail.setFrom(new InternetAddress(from));
        }
        // Parsing accepts a comma-separated list, so one message can go to several recipients.
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(message.getDestination()));
        if (message.getStringAttribute("Subject") != null) {
            mail.setSubject(message.getStringAttribute("Subject"), "UTF-8");
        }
        String type = message.getContentType() == null ? "text/plain" : message.getContentType();
        // Text types without a charset are marked UTF-8: "text/html" becomes "text/html;
        // charset=UTF-8". A null type becomes "text/plain; charset=UTF-8".
        if (type.startsWith("text/") && type.indexOf("charset") < 0) {
            type += "; charset=UTF-8";
        }
        // A null content is sent as an empty body.
        String content = message.getContent() == null ? "" : message.getContent();
        mail.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
        // Saving the changes sets the Message-ID header that is returned below.
        mail.saveChanges();
        // Reconnects when the server has closed the idle connection since the last send.
        if (!transport.isConnected()) {
            transport.connect();
        }
        transport.sendMessage(mail, mail.getAllRecipients());
        return mail.getMessageID();
    }

    public String getDefaultFromAddress() {
        return defaultFromAddress;
    }

    public void setDefaultFromAddress(String defaultFromAddress) {
        this.defaultFromAddress = defaultFromAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMailHost() {
        return mailHost;
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }
}
