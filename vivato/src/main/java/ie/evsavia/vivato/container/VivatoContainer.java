package ie.evsavia.vivato.container;

/**
 * The local container as the system services providers see it.
 */
public interface VivatoContainer {

    int getNumberInstancesOf(Class type);

    VivatoComponent addComponent(String name, Class type) throws VivatoContainerException;

    /**
     * @return the first component of the type, or null
     */
    <T extends VivatoComponent> T getComponentOfType(Class<T> type);
}
