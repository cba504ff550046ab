package ie.evsavia.vivato.container.cluster;

import ie.evsavia.vivato.container.VivatoContainerException;

/**
 * Configuration-wide actions.
 */
public interface ClusteredContainerController {

    /**
     * Writes the configuration file in the configuration folder.
     */
    void saveConfigToDisk() throws VivatoContainerException;

    /**
     * Runs the system services providers again.
     */
    void processSystemServiceProviders() throws VivatoContainerException;
}
