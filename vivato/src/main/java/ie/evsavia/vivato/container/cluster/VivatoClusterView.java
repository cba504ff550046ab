package ie.evsavia.vivato.container.cluster;

import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.container.VivatoContainerException;
import ie.evsavia.vivato.container.VivatoContainerNode;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The components of every node. There is one node, this process, and calls naming a node answer
 * for it.
 */
public interface VivatoClusterView {

    boolean contains(String name);

    ClusteredContainerController getClusterController();

    /**
     * Starts every component not started yet; failures are kept in getStartExceptions.
     */
    void startUnstartedComponents() throws VivatoContainerException;

    /**
     * @return the named component, or null for an unknown or null name
     */
    VivatoComponent getComponent(String name);

    VivatoComponent getComponent(String name, String nodeName);

    /**
     * @return this node's instance of the component with c's name (c may be a proxy), or null
     */
    VivatoComponent getLocalInstance(VivatoComponent c);

    VivatoContainerNode getLocalNode();

    <T extends VivatoComponent> T getComponentOfType(Class<T> type);

    <T extends VivatoComponent> T getComponentOfType(Class<T> type, String nodeName);

    /**
     * Creates and registers a component; it is started by startUnstartedComponents.
     */
    VivatoComponent addComponent(String name, Class type) throws VivatoContainerException;

    /**
     * Stops and unregisters the component.
     */
    void removeComponent(VivatoComponent c);

    /**
     * Stops then starts the component; null is ignored.
     */
    void restart(VivatoComponent c) throws VivatoContainerException;

    /**
     * Sets the component's configurable properties (and nested ones, "a.b") from the request
     * parameters of those names.
     */
    void configureFromServletRequest(ContainerConfigurable c, HttpServletRequest request);

    /**
     * @return a cglib proxy, also of the component's class, that forwards each call to the named
     *         component, or null if there is none
     */
    Object getDynamicProxy(String name, String nodeName);

    /**
     * @return the component behind a dynamic proxy; anything else unchanged
     */
    Object unwrapDynamicProxy(Object proxy);

    /**
     * @return the configuration file's text for the current configuration
     */
    String getConfigurationXml();

    /**
     * @return node name to the Throwable of the component's last failed start; empty if none
     */
    Map getStartExceptions(VivatoComponent c);
}
