/*
 * Implements the message service's queues on JMS: each named queue maps to a JMS queue of that
 * name on the shared connection of a JmsMessageService. getDependencies fills that service in when
 * none is configured, and start opens its connection early. Sending serializes a message into a
 * BytesMessage in a short-lived session, and counting browses the queue in another. A receiver
 * keeps its own individually acknowledging session and remembers each message it has handed out by
 * message id. It acknowledges the JMS message only when acknowledge is called with that same id.
 */
package ie.evsavia.vivato.messaging.jms;

import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.DependencyNotSuppliedException;
import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.AbstractMessageService;
import ie.evsavia.vivato.messaging.MessageServiceException;
import ie.evsavia.vivato.messaging.VivatoMessageQueue;
import ie.evsavia.vivato.messaging.VivatoQueueReceiver;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;

/**
 * Message queues kept in JMS queues of the same names, through the JmsMessageService component
 * (made, as "provato-jms", when the container has none). Each message is a BytesMessage holding
 * it serialized; a receiver's session acknowledges each message on its own.
 */
public class JmsMessageServiceWrapperComponent extends AbstractMessageService implements ContainerConfigurable {

    private static final String[] properties = {"jmsMessageService"};

    private JmsMessageService jmsMessageService;

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * A service not set by configuration is taken from JmsClientInterface.service(). Any failure
     * there is reported as an unsupplied dependency, so the component does not go on without one.
     */
    public Set getDependencies() throws DependencyNotSuppliedException {
        if (jmsMessageService == null) {
            try {
                jmsMessageService = JmsClientInterface.service();
            } catch (Exception e) {
                throw new DependencyNotSuppliedException("No JMS message service for " + getName() + ": " + e.getMessage());
            }
        }
        return super.getDependencies();
    }

    public void start() throws VivatoComponentException {
        try {
            // Opening the connection here makes a broker that cannot be reached fail start, rather
            // than the first send or receive.
            jmsMessageService.getConnection();
        } catch (Exception e) {
            throw new VivatoComponentException(e.getMessage(), e);
        }
        setStarted(true);
    }

    protected VivatoMessageQueue createQueue(String name) {
        return new JmsQueue(name);
    }

    private Session createSession(int acknowledgeMode) throws JMSException, MessageServiceException {
        if (jmsMessageService == null) {
            throw new MessageServiceException(getName() + " has no JMS message service");
        }
        // Sessions are non-transacted and acknowledge in the mode given. Every caller closes the
        // session it opens, except a receiver, which holds its session until its own close.
        return jmsMessageService.getConnection().createSession(false, acknowledgeMode);
    }

    private class JmsQueue implements VivatoMessageQueue {
        private final String name;

        JmsQueue(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void sendMessage(VivatoMessage message) throws MessageServiceException {
            // giveId runs before toBytes, so whatever it sets on the message travels in the bytes
            // and becomes the id a receiver later keys on.
            giveId(message);
            try {
                Session session = createSession(Session.AUTO_ACKNOWLEDGE);
                try {
                    BytesMessage bytes = session.createBytesMessage();
                    bytes.writeBytes(toBytes(message));
                    session.createProducer(session.createQueue(name)).send(bytes);
                } finally {
                    // The session lives only for this one send; closing it in finally also
                    // releases it when the write or the send fails.
                    session.close();
                }
            } catch (JMSException e) {
                throw new MessageServiceException("Cannot send to " + name + ": " + e.getMessage(), e);
            }
        }

        public VivatoQueueReceiver createReceiver() throws MessageServiceException {
            try {
                // INDIVIDUAL_ACKNOWLEDGE lets each received message be acknowledged alone, so one
                // receiver can hold several and settle them in any order.
                Session session = createSession(ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE);
                return new Receiver(session, session.createConsumer(session.createQueue(name)));
            } catch (JMSException e) {
                throw new MessageServiceException("Cannot receive from " + name + ": " + e.getMessage(), e);
            }
        }

        public int getSize() throws MessageServiceException {
            try {
                Session session = createSession(Session.AUTO_ACKNOWLEDGE);
                try {
                    QueueBrowser browser = session.createBrowser(session.createQueue(name));
                    int n = 0;
                    // The count is the number of messages a browser enumerates; nothing is
                    // consumed, but each call walks the whole queue.
                    for (Enumeration e = browser.getEnumeration(); e.hasMoreElements(); e.nextElement()) {
                        n++;
                    }
                    return n;
                } finally {
                    session.close();
                }
            } catch (JMSException e) {
                throw new MessageServiceException("Cannot browse " + name + ": " + e.getMessage(), e);
            }
        }

        public String toString() {
            return "queue " + name;
        }
    }

    private static class Receiver implements VivatoQueueReceiver {
        private final Session session;
        private final MessageConsumer consumer;
        /**
         * Maps a message id to the JMS message received for it, until it is acknowledged. A second
         * message with the same id replaces the first entry.
         */
        private final Map held = new HashMap();

        Receiver(Session session, MessageConsumer consumer) {
            this.session = session;
            this.consumer = consumer;
        }

        public VivatoMessage receive(long timeoutMillis) throws MessageServiceException {
            try {
                // A timeout of zero or less polls once without waiting instead of blocking; null
                // means nothing arrived in time.
                BytesMessage m = (BytesMessage) (timeoutMillis > 0 ? consumer.receive(timeoutMillis) : consumer.receiveNoWait());
                if (m == null) {
                    return null;
                }
                // The whole body is read into one array, sized by the body length cast to int.
                byte[] bytes = new byte[(int) m.getBodyLength()];
                m.readBytes(bytes);
                VivatoMessage message = fromBytes(bytes);
                held.put(message.getMessageId(), m);
                return message;
            } catch (JMSException e) {
                throw new MessageServiceException("Cannot receive: " + e.getMessage(), e);
            }
        }

        public void acknowledge(VivatoMessage message) throws MessageServiceException {
            // Removing the entry first means a message is acknowledged at most once here. A second
            // call, or a message taken by another receiver, throws.
            BytesMessage m = (BytesMessage) held.remove(message.getMessageId());
            if (m == null) {
                throw new MessageServiceException("Not received here: " + message);
            }
            try {
                m.acknowledge();
            } catch (JMSException e) {
                throw new MessageServiceException("Cannot acknowledge " + message + ": " + e.getMessage(), e);
            }
        }

        public void close() throws MessageServiceException {
            try {
                // Messages still held unacknowledged go back to the queue for redelivery when the
                // session closes.
                session.close();
            } catch (JMSException e) {
                throw new MessageServiceException("Cannot close: " + e.getMessage(), e);
            }
        }
    }

    public JmsMessageService getJmsMessageService() {
        return jmsMessageService;
    }

    public void setJmsMessageService(JmsMessageService jmsMessageService) {
        this.jmsMessageService = jmsMessageService;
    }
}
