package ie.evsavia.vivato.database.lastapplication;

import ie.evsavia.vivato.database.RecordDatabase;

/**
 * The application each number's last message was routed to, by number.
 */
public class LastApplicationDatabase extends RecordDatabase {

    protected String getTable() {
        return "last_application";
    }
}
