package ie.evsavia.vivato.mms;

import ie.evsavia.vivato.container.VivatoComponent;

/**
 * Serves MMS content to phones that cannot receive MMS.
 */
public interface MmsHostedServerComponent extends VivatoComponent {
}
