/*
 * Gives components a name, a started flag and a logger, and derives a component's dependencies
 * from its configurable properties. The container calls getDependencies before start so that
 * components held in those properties are started first.
 */
package ie.evsavia.vivato.container;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * Base of the components: name, started flag and logger. start and stop only set the flag.
 */
public abstract class AbstractVivatoComponent implements VivatoComponent {

    /**
     * Named after the concrete subclass, so log lines show the actual component class.
     */
    protected Logger logger = Logger.getLogger(getClass());

    private String name;

    private boolean started;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isStarted() {
        return started;
    }

    protected void setStarted(boolean started) {
        this.started = started;
    }

    public void start() throws VivatoComponentException {
        setStarted(true);
    }

    public void stop() {
        setStarted(false);
    }

    /**
     * The components held by configurable properties.
     */
    public Set getDependencies() throws DependencyNotSuppliedException {
        // Keeps property order and drops a component held by two properties.
        Set set = new LinkedHashSet();
        if (this instanceof ContainerConfigurable) {
            String[] names = ((ContainerConfigurable) this).getConfigurableProperties();
            for (int i = 0; i < names.length; i++) {
                try {
                    // Unreadable properties, such as a nested path whose parent is null, are
                    // logged at debug and skipped.
                    Object value = PropertyUtils.getProperty(this, names[i]);
                    if (value instanceof VivatoComponent) {
                        set.add(value);
                    }
                } catch (Exception e) {
                    logger.debug("No readable property " + names[i], e);
                }
            }
        }
        return set;
    }

    /**
     * The name is what log messages print for a component; an unnamed one prints null.
     */
    public String toString() {
        return name;
    }
}
