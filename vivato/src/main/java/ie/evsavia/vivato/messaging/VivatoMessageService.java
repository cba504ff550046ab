package ie.evsavia.vivato.messaging;

import ie.evsavia.vivato.container.VivatoComponent;

import java.util.List;

/**
 * Holds the message queues. Each queue-owning component of the container has its queue here,
 * under its own name: those are the active queues.
 */
public interface VivatoMessageService extends VivatoComponent {

    /**
     * @return the queue of that name, or null for a null name or one that no queue-owning
     *         component has
     */
    VivatoMessageQueue getActiveQueue(String name);

    /**
     * @return the active queues, by name
     */
    List getActiveQueues();
}
