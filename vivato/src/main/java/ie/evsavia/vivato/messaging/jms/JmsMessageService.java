/*
 * Holds one lazily opened JMS connection for the other messaging components. getConnection either
 * connects to the ActiveMQ broker at brokerUrl or first starts an embedded non-persistent broker
 * named after this component and connects to it in-process. The connection and the embedded broker
 * are shared state guarded by the object's lock. stop and any failed connect tear both down
 * through close, and the next getConnection builds them again.
 */
package ie.evsavia.vivato.messaging.jms;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

import java.io.File;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.broker.BrokerService;

/**
 * The JMS connection: to the ActiveMQ broker at brokerUrl, or, when that is empty, to an embedded
 * non-persistent broker, reached in-process (vm://) and listening on the network only at
 * embeddedBrokerConnector (e.g. tcp://127.0.0.1:61616) when that is set. Connects on first use.
 */
public class JmsMessageService extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"brokerUrl", "embeddedBrokerConnector"};

    /**
     * Blank or null selects the embedded broker; a non-blank value is trimmed before use.
     */
    private String brokerUrl = "";
    private String embeddedBrokerConnector = "";
    /**
     * Set only while an embedded broker exists; it stays null when brokerUrl is used.
     */
    private BrokerService broker;
    private Connection connection;

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * Synchronized so that concurrent first callers share one broker and connection rather than
     * each starting their own.
     */
    public synchronized Connection getConnection() throws JMSException {
        if (connection == null) {
            String url = brokerUrl;
            try {
                if (url == null || url.trim().length() == 0) {
                    broker = new BrokerService();
                    broker.setBrokerName(getName());
                    broker.setPersistent(false);
                    broker.setUseJmx(false);
                    // With no shutdown hook and no JMX, the embedded broker is stopped by close
                    // and by nothing set up here.
                    broker.setUseShutdownHook(false);
                    broker.setDataDirectoryFile(new File(System.getProperty("java.io.tmpdir"), "activemq"));
                    if (embeddedBrokerConnector != null && embeddedBrokerConnector.trim().length() > 0) {
                        broker.addConnector(embeddedBrokerConnector.trim());
                    }
                    broker.start();
                    // create=false makes the vm transport join the broker just started under this
                    // name instead of creating another one.
                    url = "vm://" + getName() + "?create=false";
                }
                ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(url.trim());
                // Receivers fetch one message at a time, so that receive(0) sees the head at once
                factory.getPrefetchPolicy().setQueuePrefetch(0);
                // Messages given back unacknowledged are kept, however often
                factory.getRedeliveryPolicy().setMaximumRedeliveries(RedeliveryPolicy.NO_MAXIMUM_REDELIVERIES);
                connection = factory.createConnection();
                connection.start();
            } catch (Exception e) {
                // Tears down whatever part was already built, so the next call starts from
                // nothing; the error then names the url being reached, which is the vm url once
                // the embedded broker has started.
                close();
                JMSException jmse = new JMSException("Cannot connect to " + url + ": " + e.getMessage());
                jmse.initCause(e);
                throw jmse;
            }
        }
        return connection;
    }

    public synchronized void stop() {
        close();
        setStarted(false);
    }

    private void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            logger.warn("While closing the JMS connection", e);
        }
        connection = null;
        try {
            if (broker != null) {
                broker.stop();
                // Waits for a full stop, so that no broker of this name is still running when a
                // later getConnection starts a new one.
                broker.waitUntilStopped();
            }
        } catch (Exception e) {
            logger.warn("While stopping the embedded broker", e);
        }
        broker = null;
    }

    public String getBrokerUrl() {
        return brokerUrl;
    }

    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    public String getEmbeddedBrokerConnector() {
        return embeddedBrokerConnector;
    }

    public void setEmbeddedBrokerConnector(String embeddedBrokerConnector) {
        this.embeddedBrokerConnector = embeddedBrokerConnector;
    }
}
