package ie.evsavia.vivato;

import ie.evsavia.vivato.container.SingleNodeContainer;
import ie.evsavia.vivato.container.SystemServicesProvider;
import ie.evsavia.vivato.container.VivatoContainerException;
import ie.evsavia.vivato.container.cluster.VivatoClusterView;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Boots the container of this process and hands it to the console.
 */
public class VivatoBootstrap {

    private static final Logger logger = Logger.getLogger(VivatoBootstrap.class);

    private static final Object lock = new Object();

    private static SingleNodeContainer container;

    private static String nodeName;

    /**
     * Loads the configuration file of the folder, runs the provider, makes the container available
     * to getContainer, then starts the components.
     *
     * @return the container, or null if the configuration could not be loaded
     */
    public static VivatoClusterView createContainer(SystemServicesProvider provider, File configurationFolder) {
        SingleNodeContainer c = new SingleNodeContainer(configurationFolder, getNodeName());
        try {
            if (provider != null) {
                c.addSystemServicesProvider(provider);
            }
            c.loadConfiguration();
            c.processSystemServiceProviders();
        } catch (VivatoContainerException e) {
            logger.error("The container could not be configured", e);
            return null;
        }
        synchronized (lock) {
            container = c;
            lock.notifyAll();
        }
        try {
            c.startUnstartedComponents();
        } catch (VivatoContainerException e) {
            logger.error("While starting the components", e);
        }
        return c;
    }

    /**
     * Waits up to waitMillis for createContainer.
     */
    public static VivatoClusterView getContainer(long waitMillis) throws VivatoContainerException {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (lock) {
            try {
                while (container == null) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new VivatoContainerException("No container after waiting " + waitMillis + "ms");
                    }
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                throw new VivatoContainerException("Interrupted while waiting for the container", e);
            }
            return container;
        }
    }

    /**
     * Stops every component.
     */
    public static void serverShutDown() {
        SingleNodeContainer c;
        synchronized (lock) {
            c = container;
        }
        if (c != null) {
            c.stopAll();
        }
    }

    /**
     * The system properties, e.g. -Dwebserver.port.bump=2.
     */
    public static Properties getClusterProperties() {
        return System.getProperties();
    }

    /**
     * This node's name: the system property provato.node, else the host name.
     */
    public static synchronized String getNodeName() {
        if (nodeName == null) {
            nodeName = System.getProperty("provato.node");
            try {
                if (nodeName == null) {
                    nodeName = InetAddress.getLocalHost().getHostName();
                }
            } catch (Exception e) {
                nodeName = "localhost";
            }
        }
        return nodeName;
    }

    public static List getPossibleNodeNames() {
        List list = new ArrayList();
        list.add(getNodeName());
        return list;
    }

    /**
     * Milliseconds since the JVM started.
     */
    public static long getUptime() {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }
}
