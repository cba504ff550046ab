package ie.evsavia.vivato.container;

/**
 * A component whose bean properties of these names are set from the configuration file and the
 * console's forms. Properties holding components are given by component name.
 */
public interface ContainerConfigurable {

    String[] getConfigurableProperties();
}
