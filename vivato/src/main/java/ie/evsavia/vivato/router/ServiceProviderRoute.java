package ie.evsavia.vivato.router;

import ie.evsavia.vivato.message.VivatoMessage;

/**
 * A route for the messages of numbers whose service provider is known.
 */
public class ServiceProviderRoute extends Route {

    public String getType() {
        return "serviceprovider";
    }

    protected boolean matches(VivatoMessage message) throws Exception {
        return getRouter().getServiceProvider(message) != null;
    }
}
