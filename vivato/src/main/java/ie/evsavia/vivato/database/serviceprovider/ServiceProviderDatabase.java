package ie.evsavia.vivato.database.serviceprovider;

import ie.evsavia.vivato.database.RecordDatabase;

/**
 * The service provider id of each number, as its last message with one told.
 */
public class ServiceProviderDatabase extends RecordDatabase {

    protected String getTable() {
        return "service_provider";
    }
}
