package ie.evsavia.vivato.database.lastnetwork;

import ie.evsavia.vivato.database.RecordDatabase;

import java.sql.SQLException;

/**
 * The last mobile network of each number.
 */
public class LastNetworkDatabase extends RecordDatabase {

    protected String getTable() {
        return "last_network";
    }

    /**
     * Records the id of the network the number was last seen on.
     */
    public void setLastNetwork(String number, String networkId) throws SQLException {
        put(number, networkId);
    }

    /**
     * @return the network id recorded for the number, or null
     */
    public String getLastNetwork(String number) throws SQLException {
        return getRecord(number);
    }
}
