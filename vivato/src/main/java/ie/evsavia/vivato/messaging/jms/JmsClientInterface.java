/*
 * Pushes each application message to a JMS queue through the container's JmsMessageService. It
 * adds that service as "provato-jms" the first time none is found. send opens a session for each
 * message and closes it when done. With xml set, the body is the whole message as XML and no field
 * properties are added; otherwise the body is the content and each non-null field is added as a
 * string property.
 */
package ie.evsavia.vivato.messaging.jms;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.container.cluster.VivatoClusterView;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.ClientInterface;

import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Puts each message on the JMS queue queueName (by default "&lt;application&gt;-client") of the
 * JmsMessageService component, made as "provato-jms" when there is none: a TextMessage holding
 * the content, the other fields as string properties and the correlation id as JMSCorrelationID.
 */
public class JmsClientInterface extends ClientInterface {

    /**
     * Null means the queue name is built from the application name.
     */
    private String queueName;

    public boolean isPush() {
        return true;
    }

    public void deliver(VivatoMessage message, String application) throws Exception {
        send(queueName, application, message, false);
    }

    static void send(String queueName, String application, VivatoMessage m, boolean xml) throws Exception {
        // Non-transacted and auto-acknowledged, so the send takes effect at once; closing the
        // session in finally also closes its producer.
        Session session = service().getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            TextMessage t = session.createTextMessage(xml ? toXml(m) : m.getContent());
            String[] fields = {"messageId", m.getMessageId(), "source", m.getSource(), "destination", m.getDestination(),
                "contentType", m.getContentType(), "userAgent", m.getUserAgent(), "userField1", m.getUserField1(),
                "userField2", m.getUserField2(), "userField3", m.getUserField3()};
            // The xml check sits in the loop condition, so in XML mode no properties are set,
            // since the fields are already in the body.
            for (int i = 0; i < fields.length && !xml; i += 2) {
                if (fields[i + 1] != null) {
                    t.setStringProperty(fields[i], fields[i + 1]);
                }
            }
            // Set in both modes; a null correlation id leaves the header unset.
            t.setJMSCorrelationID(m.getCorrelationId());
            // For example, application "shop" with no queue name sends to "shop-client".
            session.createProducer(session.createQueue(queueName == null ? application + "-client" : queueName)).send(t);
        } finally {
            session.close();
        }
    }

    /**
     * Synchronized so that two threads cannot both add the "provato-jms" component.
     */
    static synchronized JmsMessageService service() throws Exception {
        VivatoClusterView container = VivatoBootstrap.getContainer(0);
        JmsMessageService service = container.getComponentOfType(JmsMessageService.class);
        if (service == null) {
            service = (JmsMessageService) container.addComponent("provato-jms", JmsMessageService.class);
            // The new component is restarted through the container so that its connection is ready
            // before it is returned.
            container.restart(service);
        }
        return service;
    }

    public String getQueueName() {
        return queueName;
    }

    /**
     * @param queueName blank for the default
     */
    public void setQueueName(String queueName) {
        // Trimmed; null, "" or "  " resets to the default name.
        this.queueName = queueName == null || queueName.trim().length() == 0 ? null : queueName.trim();
    }
}
