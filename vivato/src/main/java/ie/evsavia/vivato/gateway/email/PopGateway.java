/*
 * No connection is held between polls: each poll logs in, hands on every mail in INBOX through
 * received, marks each one handed on for deletion and logs out. connectLink runs a first poll, so
 * a failed login counts as a failed connect and Gateway retries it. pollLink runs a poll once
 * nextPoll has passed, so mail is collected every pollTimer seconds. A poll that throws makes
 * Gateway disconnect and reconnect, and the reconnect polls again at once.
 */
package ie.evsavia.vivato.gateway.email;

import ie.evsavia.vivato.gateway.Gateway;
import ie.evsavia.vivato.message.VivatoMessage;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;

/**
 * Receives mail from a POP3 mailbox, every pollTimer seconds, and hands each mail on as a message
 * (from its sender, to emailAddress or else its first recipient, its first part as content, its
 * subject as the attribute "Subject"), then deletes it. Mails that cannot be handed on stay.
 */
public class PopGateway extends Gateway {

    private static final String[] properties = withProperties(new String[] {"emailAddress", "port", "pollTimer",
            "host", "user", "password"});

    private String emailAddress;
    /**
     * The usual POP3 port.
     */
    private int port = 110;
    /**
     * In seconds; values below 1 are treated as 1.
     */
    private int pollTimer = 60;
    private String host;
    private String user;
    private String password;
    /**
     * Shared by connectLink and pollLink; each poll sets it before contacting the server.
     */
    private long nextPoll;

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * Logs in and takes the mail waiting.
     */
    protected void connectLink() throws Exception {
        poll();
    }

    protected void pollLink() throws Exception {
        // Gateway calls this about once a second, so a poll starts within about a second of
        // nextPoll.
        if (System.currentTimeMillis() >= nextPoll) {
            poll();
        }
    }

    private void poll() throws Exception {
        // Set before logging in, so a failed poll still waits a full interval; with pollTimer 60
        // the next poll is due 60000 ms later.
        nextPoll = System.currentTimeMillis() + Math.max(1, pollTimer) * 1000L;
        Properties p = new Properties();
        // Ten-second limits so a stalled server cannot hold up the worker thread for long.
        p.setProperty("mail.pop3.connectiontimeout", "10000");
        p.setProperty("mail.pop3.timeout", "10000");
        Store store = Session.getInstance(p).getStore("pop3");
        store.connect(host, port, user, password);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            Message[] mails = inbox.getMessages();
            for (int i = 0; i < mails.length; i++) {
                try {
                    // The mail is marked for deletion only after received succeeded; on failure it
                    // stays unmarked and is read again at the next poll.
                    received(toMessage(mails[i]));
                    mails[i].setFlag(Flags.Flag.DELETED, true);
                } catch (Exception e) {
                    logger.error(getName() + " could not hand on mail " + (i + 1) + ", left in the mailbox", e);
                }
            }
            // Closing with expunge deletes the marked mails. If anything before this throws, the
            // finally block closes the store without expunging, and every mail stays.
            inbox.close(true);
        } finally {
            store.close();
        }
    }

    private VivatoMessage toMessage(Message mail) throws Exception {
        VivatoMessage message = new VivatoMessage();
        Address[] from = mail.getFrom();
        if (from != null && from.length > 0) {
            // Only the first sender is used, read as an internet mail address.
            message.setSource(((InternetAddress) from[0]).getAddress());
        }
        Address[] to = mail.getRecipients(Message.RecipientType.TO);
        // A configured emailAddress wins over the mail's own recipients, of which only the first
        // is used.
        if (emailAddress != null && emailAddress.trim().length() > 0) {
            message.setDestination(emailAddress.trim());
        } else if (to != null && to.length > 0) {
            message.setDestination(((InternetAddress) to[0]).getAddress());
        }
        if (mail.getSubject() != null) {
            message.setStringAttribute("Subject", mail.getSubject());
        }
        Part part = mail;
        // Only the first body part of a multipart mail becomes the content.
        if (mail.getContent() instanceof Multipart) {
            part = ((Multipart) mail.getContent()).getBodyPart(0);
        }
        // Parameters are dropped: "text/plain; charset=UTF-8" becomes "text/plain".
        message.setContentType(new ContentType(part.getContentType()).getBaseType());
        Object content = part.getContent();
        // Content that JavaMail does not give as a String, such as a stream or a nested multipart,
        // leaves the message content null.
        message.setContent(content instanceof String ? (String) content : null);
        return message;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPollTimer() {
        return pollTimer;
    }

    public void setPollTimer(int pollTimer) {
        this.pollTimer = pollTimer;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
