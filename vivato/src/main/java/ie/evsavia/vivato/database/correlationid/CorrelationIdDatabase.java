package ie.evsavia.vivato.database.correlationid;

import ie.evsavia.vivato.database.RecordDatabase;

/**
 * Correlation ids of the applications that keep theirs in the database.
 */
public class CorrelationIdDatabase extends RecordDatabase {

    protected String getTable() {
        return "correlation_id";
    }
}
