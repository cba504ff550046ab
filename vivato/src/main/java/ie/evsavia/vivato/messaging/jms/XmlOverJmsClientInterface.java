package ie.evsavia.vivato.messaging.jms;

import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.ClientInterface;

/**
 * Puts each message, as XML (ClientInterface.toXml) in a TextMessage, on a JMS queue, as
 * JmsClientInterface does.
 */
public class XmlOverJmsClientInterface extends ClientInterface {

    private String queueName;

    public boolean isPush() {
        return true;
    }

    public void deliver(VivatoMessage message, String application) throws Exception {
        JmsClientInterface.send(queueName, application, message, true);
    }

    public String getQueueName() {
        return queueName;
    }

    /**
     * @param queueName blank for the default
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName == null || queueName.trim().length() == 0 ? null : queueName.trim();
    }
}
