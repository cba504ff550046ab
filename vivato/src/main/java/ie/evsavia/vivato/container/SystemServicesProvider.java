package ie.evsavia.vivato.container;

/**
 * Adds the system components a deployment needs; run at boot and on request.
 */
public interface SystemServicesProvider {

    void createServicesAsNecessary(VivatoContainer container) throws VivatoContainerException;
}
