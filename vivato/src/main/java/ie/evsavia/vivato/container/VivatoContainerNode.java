package ie.evsavia.vivato.container;

import java.util.List;

/**
 * The components of one node.
 */
public interface VivatoContainerNode {

    /**
     * @return the named component, or null
     */
    VivatoComponent getComponent(String name);

    <T extends VivatoComponent> T getComponentOfType(Class<T> type);

    /**
     * @return the components assignable to the type, in the order they were added
     */
    List getInstancesOf(Class type);

    int getNumberInstancesOf(Class type);
}
