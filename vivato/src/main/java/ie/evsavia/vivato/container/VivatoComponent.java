package ie.evsavia.vivato.container;

import java.util.Set;

/**
 * A named part of the platform that the container creates, configures, starts and stops.
 */
public interface VivatoComponent {

    String getName();

    void setName(String name);

    boolean isStarted();

    /**
     * The components this one refers to; they are started before it.
     */
    Set getDependencies() throws DependencyNotSuppliedException;

    void start() throws VivatoComponentException;

    void stop();
}
