/*
 * Runs a one-node container: it reads components from CONFIG_FILE, keeps them by name in the order
 * added, starts them dependencies first, stops them in reverse order and writes them back to XML.
 * The expected order is the constructor, which registers the settings component, then providers,
 * loadConfiguration, processSystemServiceProviders and startUnstartedComponents. Properties name
 * other components, so setProperty resolves names, takePlaceOfRemoved rewires references when a
 * name is reused, and dynamic proxies look the target up by name on every call. The node-name
 * variants ignore the node, since this process is the only one.
 */
package ie.evsavia.vivato.container;

import ie.evsavia.vivato.VivatoSettings;
import ie.evsavia.vivato.XMLUtils;
import ie.evsavia.vivato.container.cluster.ClusteredContainerController;
import ie.evsavia.vivato.container.cluster.VivatoClusterView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

/**
 * The container of this process, the only node. Its configuration is the file CONFIG_FILE in the
 * configuration folder:
 * <pre>
 * &lt;container&gt;
 *   &lt;component name="..." class="..."&gt;
 *     &lt;property name="port"&gt;8080&lt;/property&gt;
 *     &lt;property name="destination" ref="other-component"/&gt;
 *   &lt;/component&gt;
 * &lt;/container&gt;
 * </pre>
 */
public class SingleNodeContainer implements VivatoContainer, VivatoContainerNode, VivatoClusterView,
        ClusteredContainerController {

    /**
     * Read by loadConfiguration and replaced whole by saveConfigToDisk.
     */
    public static final String CONFIG_FILE = "provato-config.xml";

    /** Name of the VivatoSettings component the container always holds. */
    public static final String SETTINGS_NAME = "provato-settings";

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Insertion order is the start order and, reversed, the stop order; iteration goes through
     * snapshot because a synchronized map must be locked while iterated.
     */
    private final Map components = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * The last start failure of each component by name, cleared on a later successful start or on
     * removal.
     */
    private final Map startExceptions = Collections.synchronizedMap(new HashMap());
    private final List providers = new ArrayList();
    private final File configurationFolder;
    private final String nodeName;
    /**
     * A private BeanUtilsBean, so the converter setting made in the constructor does not change
     * the shared default instance.
     */
    private final BeanUtilsBean beans = new BeanUtilsBean();

    public SingleNodeContainer(File configurationFolder, String nodeName) {
        this.configurationFolder = configurationFolder;
        this.nodeName = nodeName;
        // Bad values are refused instead of becoming 0
        beans.getConvertUtils().register(true, false, 0);
        // Registered first, so it is started first and stopped last; a configuration entry with
        // the same name is refused by addComponent.
        VivatoSettings settings = new VivatoSettings();
        settings.setName(SETTINGS_NAME);
        settings.setConfigurationFolder(configurationFolder);
        components.put(SETTINGS_NAME, settings);
    }

    public File getConfigurationFile() {
        return new File(configurationFolder, CONFIG_FILE);
    }

    public void addSystemServicesProvider(SystemServicesProvider provider) {
        providers.add(provider);
    }

    /**
     * Creates the components of the configuration file, if there is one, then sets their
     * properties.
     */
    public void loadConfiguration() throws VivatoContainerException {
        File file = getConfigurationFile();
        // Without a file the container holds only the settings and whatever the providers add.
        if (!file.exists()) {
            logger.warn("No configuration file " + file.getAbsolutePath());
            return;
        }
        NodeList list;
        try {
            // Finds component elements at any depth, in document order.
            list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("component");
        } catch (Exception e) {
            throw new VivatoContainerException("Could not read " + file.getAbsolutePath(), e);
        }
        // Every component is created before any property is set, so a ref may name a component
        // declared later in the file.
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            try {
                // A duplicate or empty name throws from addComponent, leaving the components
                // created so far registered.
                addComponent(e.getAttribute("name"), Class.forName(e.getAttribute("class")));
            } catch (ClassNotFoundException cnfe) {
                throw new VivatoContainerException("Unknown class of component " + e.getAttribute("name"), cnfe);
            }
        }
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            Object bean = getComponent(e.getAttribute("name"));
            // Also finds property elements nested deeper inside the component element.
            NodeList props = e.getElementsByTagName("property");
            for (int j = 0; j < props.getLength(); j++) {
                Element p = (Element) props.item(j);
                // A ref attribute wins over the text; refs are trimmed in setProperty, text is
                // passed on as it stands.
                String value = p.hasAttribute("ref") ? p.getAttribute("ref") : p.getTextContent();
                setProperty(bean, p.getAttribute("name"), value);
            }
        }
    }

    public void saveConfigToDisk() throws VivatoContainerException {
        File file = getConfigurationFile();
        // Writing to a separate .new file first means a failed write leaves the existing
        // configuration untouched; only a complete file replaces it.
        File temp = new File(configurationFolder, CONFIG_FILE + ".new");
        try {
            Files.write(temp.toPath(), getConfigurationXml().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new VivatoContainerException("Could not write " + file.getAbsolutePath(), e);
        }
        logger.info("Configuration saved to " + file.getAbsolutePath());
    }

    public String getConfigurationXml() {
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container>\n");
        for (Iterator i = snapshot().iterator(); i.hasNext();) {
            VivatoComponent c = (VivatoComponent) i.next();
            // Skipped because the constructor always recreates it.
            if (c instanceof VivatoSettings) {
                continue;
            }
            xml.append("  <component name=\"").append(XMLUtils.encodeString(c.getName()));
            xml.append("\" class=\"").append(c.getClass().getName()).append("\">\n");
            String[] names = c instanceof ContainerConfigurable ? ((ContainerConfigurable) c).getConfigurableProperties() : new String[0];
            for (int j = 0; j < names.length; j++) {
                Object value = null;
                try {
                    // Only writable properties are saved, since only those can be set on reload; a
                    // read failure omits the property.
                    if (PropertyUtils.isWriteable(c, names[j])) {
                        value = PropertyUtils.getProperty(c, names[j]);
                    }
                } catch (Exception e) {
                    logger.warn("Cannot read " + names[j] + " of " + c.getName(), e);
                }
                // Components are saved by name as a ref; null and values of other types are left
                // out, so on reload such a property keeps the component's default.
                if (value instanceof VivatoComponent) {
                    xml.append("    <property name=\"").append(names[j]).append("\" ref=\"");
                    xml.append(XMLUtils.encodeString(((VivatoComponent) value).getName())).append("\"/>\n");
                } else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    xml.append("    <property name=\"").append(names[j]).append("\">");
                    xml.append(XMLUtils.encodeString(value.toString())).append("</property>\n");
                }
            }
            xml.append("  </component>\n");
        }
        return xml.append("</container>\n").toString();
    }

    /**
     * Sets a property from its text: a component name for component-typed properties, else
     * converted by beanutils. Failures are logged and leave the property unchanged.
     */
    private void setProperty(Object bean, String name, String value) {
        try {
            // For a nested name such as clientInterface.serverUrl this is the type at the end of
            // the path.
            Class type = PropertyUtils.getPropertyType(bean, name);
            if (type != null && VivatoComponent.class.isAssignableFrom(type)) {
                Object ref = null;
                // A blank value clears the reference; a name with no component throws, and the
                // catch below leaves the property as it was.
                if (value != null && value.trim().length() > 0) {
                    ref = getComponent(value.trim());
                    if (ref == null) {
                        throw new IllegalArgumentException("no component named " + value);
                    }
                }
                PropertyUtils.setProperty(bean, name, ref);
            } else {
                // The converter rejects text that does not convert, e.g. "abc" for an int, which
                // is logged below.
                beans.setProperty(bean, name, value);
            }
        } catch (Exception e) {
            logger.warn("Could not set " + name + " of " + bean + " to '" + value + "'", e);
        }
    }

    public void configureFromServletRequest(ContainerConfigurable c, HttpServletRequest request) {
        // A proxy made by getDynamicProxy is replaced by the component now registered under its
        // name.
        Object bean = unwrapDynamicProxy(c);
        String[] names = ((ContainerConfigurable) bean).getConfigurableProperties();
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String param = (String) e.nextElement();
            for (int i = 0; i < names.length; i++) {
                // A parameter matches a property by name or as a nested path under it, so
                // clientInterface.serverUrl matches clientInterface.serverUrl; parameters matching
                // no listed property are ignored, and break sets each at most once.
                if (param.equals(names[i]) || param.startsWith(names[i] + ".")) {
                    setProperty(bean, param, request.getParameter(param));
                    break;
                }
            }
        }
    }

    /**
     * A copy taken under the map's lock, so callers can iterate while components are added or
     * removed.
     */
    private List snapshot() {
        synchronized (components) {
            return new ArrayList(components.values());
        }
    }

    public VivatoComponent getComponent(String name) {
        return name == null ? null : (VivatoComponent) components.get(name);
    }

    public VivatoComponent getComponent(String name, String nodeName) {
        return getComponent(name);
    }

    public boolean contains(String name) {
        return getComponent(name) != null;
    }

    /**
     * Maps a stale or proxied instance to the one registered under its name, or null if none is.
     */
    public VivatoComponent getLocalInstance(VivatoComponent c) {
        return c == null ? null : getComponent(c.getName());
    }

    /**
     * This object plays every role: container, node, cluster view and controller.
     */
    public VivatoContainerNode getLocalNode() {
        return this;
    }

    public ClusteredContainerController getClusterController() {
        return this;
    }

    public List getInstancesOf(Class type) {
        List list = new ArrayList();
        for (Iterator i = snapshot().iterator(); i.hasNext();) {
            Object c = i.next();
            if (type.isInstance(c)) {
                list.add(c);
            }
        }
        return list;
    }

    public int getNumberInstancesOf(Class type) {
        return getInstancesOf(type).size();
    }

    /**
     * The first match in insertion order; the cast is unchecked but holds because getInstancesOf
     * filters by type.
     */
    public <T extends VivatoComponent> T getComponentOfType(Class<T> type) {
        List list = getInstancesOf(type);
        return list.isEmpty() ? null : (T) list.get(0);
    }

    public <T extends VivatoComponent> T getComponentOfType(Class<T> type, String nodeName) {
        return getComponentOfType(type);
    }

    /**
     * Creates the component and gives it the VivatoSettings if it has an unset vivatoSettings
     * property.
     */
    public VivatoComponent addComponent(String name, Class type) throws VivatoContainerException {
        VivatoComponent c;
        try {
            // Created and named before the name check, so a refused name discards an already
            // constructed instance.
            c = (VivatoComponent) type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new VivatoContainerException("Could not create " + name + " of " + type.getName(), e);
        }
        c.setName(name);
        try {
            // Only an unset settings property is filled, so a value the component gave itself is
            // kept.
            if (PropertyUtils.isWriteable(c, "vivatoSettings") && PropertyUtils.getProperty(c, "vivatoSettings") == null) {
                PropertyUtils.setProperty(c, "vivatoSettings", getComponent(SETTINGS_NAME));
            }
        } catch (Exception e) {
            logger.warn("Could not set the settings of " + name, e);
        }
        // Check and insert under one lock, so two concurrent adds of the same name cannot both
        // succeed.
        synchronized (components) {
            if (name == null || name.length() == 0 || components.containsKey(name)) {
                throw new VivatoContainerException("A component needs a name not used yet: '" + name + "'");
            }
            components.put(name, c);
        }
        takePlaceOfRemoved(c);
        logger.info("Added " + name + " (" + type.getName() + ")");
        return c;
    }

    /**
     * Components are referred to by name: the properties still holding a removed component of
     * c's name get c in its place.
     */
    private void takePlaceOfRemoved(VivatoComponent c) {
        // For every component, c included, a configurable property holding a different instance
        // with c's name, and whose type accepts c, now holds c. E.g. an application whose
        // destination still holds a removed "out" points at the new "out" once it is added.
        for (Iterator i = snapshot().iterator(); i.hasNext();) {
            Object other = i.next();
            String[] names = other instanceof ContainerConfigurable ? ((ContainerConfigurable) other).getConfigurableProperties() : new String[0];
            for (int j = 0; j < names.length; j++) {
                try {
                    Object value = PropertyUtils.getProperty(other, names[j]);
                    if (value instanceof VivatoComponent && value != c && c.getName().equals(((VivatoComponent) value).getName())
                            && PropertyUtils.getPropertyType(other, names[j]).isInstance(c)) {
                        PropertyUtils.setProperty(other, names[j], c);
                    }
                } catch (Exception e) {
                    logger.debug("No readable property " + names[j] + " of " + other, e);
                }
            }
        }
    }

    public void removeComponent(VivatoComponent c) {
        // Works on the registered instance, stopping it before it leaves the map; other components
        // keep referring to it until a same-named one is added.
        c = getLocalInstance(c);
        if (c != null) {
            stopComponent(c);
            components.remove(c.getName());
            startExceptions.remove(c.getName());
            logger.info("Removed " + c.getName());
        }
    }

    public void restart(VivatoComponent c) throws VivatoContainerException {
        c = getLocalInstance(c);
        if (c == null) {
            return;
        }
        stopComponent(c);
        // A fresh visited set, so unstarted dependencies of c are started again too; c's own
        // failure is then read back from startExceptions and thrown.
        startComponent(c, new HashSet());
        Throwable t = (Throwable) startExceptions.get(c.getName());
        if (t != null) {
            throw new VivatoContainerException("Could not start " + c.getName() + ": " + t.getMessage(), t);
        }
    }

    /**
     * Locked on the container so two calls do not interleave; one visited set for the whole pass
     * tries each component at most once.
     */
    public synchronized void startUnstartedComponents() throws VivatoContainerException {
        Set visited = new HashSet();
        for (Iterator i = snapshot().iterator(); i.hasNext();) {
            startComponent((VivatoComponent) i.next(), visited);
        }
    }

    /**
     * Starts c's unstarted dependencies, then c if it is not started; a failure is recorded.
     */
    private void startComponent(VivatoComponent c, Set visited) {
        // visited breaks cycles: if A depends on B and B on A, starting A visits B, B skips A and
        // starts, then A starts.
        if (c.isStarted() || !visited.add(c)) {
            return;
        }
        // Times each start with JAMon, the nested starts of dependencies included; the finally
        // stops the timer even on failure.
        Monitor monitor = MonitorFactory.start("Component start");
        try {
            for (Iterator i = c.getDependencies().iterator(); i.hasNext();) {
                VivatoComponent d = getLocalInstance((VivatoComponent) i.next());
                if (d != null) {
                    // A dependency that fails records its own error inside this call, and c is
                    // still started after it.
                    startComponent(d, visited);
                }
            }
            logger.info("Starting " + c.getName());
            c.start();
            startExceptions.remove(c.getName());
        } catch (Throwable t) {
            logger.error("Could not start " + c.getName(), t);
            startExceptions.put(c.getName(), t);
        } finally {
            monitor.stop();
        }
    }

    private void stopComponent(VivatoComponent c) {
        try {
            // Only started components are stopped, and failures are only logged, so stopAll goes
            // on to the next one.
            if (c.isStarted()) {
                logger.info("Stopping " + c.getName());
                c.stop();
            }
        } catch (Throwable t) {
            logger.error("Could not stop " + c.getName(), t);
        }
    }

    /**
     * Stops every component, the last added first.
     */
    public void stopAll() {
        List list = snapshot();
        // Reverse insertion order; dependencies are not consulted here, and the settings
        // component, added first, stops last.
        Collections.reverse(list);
        for (Iterator i = list.iterator(); i.hasNext();) {
            stopComponent((VivatoComponent) i.next());
        }
    }

    public Map getStartExceptions(VivatoComponent c) {
        Object t = c == null ? null : startExceptions.get(c.getName());
        // Keyed by this node's name; empty when there is no recorded failure.
        return t == null ? Collections.EMPTY_MAP : Collections.singletonMap(nodeName, t);
    }

    public void processSystemServiceProviders() throws VivatoContainerException {
        // Providers run in the order added; an exception from one stops the rest and reaches the
        // caller.
        for (Iterator i = providers.iterator(); i.hasNext();) {
            ((SystemServicesProvider) i.next()).createServicesAsNecessary(this);
        }
    }

    public Object getDynamicProxy(String name, String nodeName) {
        VivatoComponent c = getComponent(name);
        if (c == null) {
            return null;
        }
        try {
            Enhancer enhancer = new Enhancer();
            // A cglib subclass of the component's class whose every call goes to Forwarder;
            // creating it calls that class's no-argument constructor.
            enhancer.setSuperclass(c.getClass());
            enhancer.setCallback(new Forwarder(name));
            return enhancer.create();
        } catch (RuntimeException | LinkageError e) {
            // cglib cannot define classes on Java 16+ unless java.lang is opened to it
            // (--add-opens java.base/java.lang=ALL-UNNAMED); the proxy would reach c itself.
            logger.debug("No cglib proxy for " + name + ", using the component itself", e);
            return c;
        }
    }

    public Object unwrapDynamicProxy(Object proxy) {
        // Only proxies made here are unwrapped, to whatever is registered under the name now, null
        // if it was removed; anything else is returned as is.
        if (proxy instanceof Factory) {
            Callback callback = ((Factory) proxy).getCallback(0);
            if (callback instanceof Forwarder) {
                return getComponent(((Forwarder) callback).name);
            }
        }
        return proxy;
    }

    /**
     * Sends each call of a proxy to the component of that name.
     */
    private class Forwarder implements MethodInterceptor {
        /**
         * The name rather than the instance, so a component replaced under the same name is
         * reached.
         */
        private final String name;

        Forwarder(String name) {
            this.name = name;
        }

        public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
            Object target = getComponent(name);
            if (target == null) {
                throw new IllegalStateException("No component named " + name);
            }
            // The target is looked up on every call and invoked directly, so the proxy's own
            // fields are never used.
            return methodProxy.invoke(target, args);
        }
    }
}
