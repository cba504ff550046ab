package ie.evsavia.vivato.database.lastnetwork;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.database.DataSourceComponent;

/**
 * The last mobile network of each number. Starting checks that the data source answers.
 */
public class LastNetworkDatabase extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"dataSource"};

    private DataSourceComponent dataSource;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public void start() throws VivatoComponentException {
        if (dataSource == null || dataSource.getDataSource() == null) {
            throw new VivatoComponentException("The data source " + dataSource + " is not started");
        }
        try {
            dataSource.getDataSource().getConnection().close();
        } catch (Exception e) {
            throw new VivatoComponentException("The data source " + dataSource + " does not answer", e);
        }
        setStarted(true);
    }

    /**
     * Records the id of the network the number was last seen on.
     */
    public void setLastNetwork(String number, String networkId) throws java.sql.SQLException {
        ie.evsavia.vivato.database.RecordDatabase.put(dataSource, "last_network", number, networkId);
    }

    /**
     * @return the network id recorded for the number, or null
     */
    public String getLastNetwork(String number) throws java.sql.SQLException {
        return ie.evsavia.vivato.database.RecordDatabase.get(dataSource, "last_network", number);
    }

    public DataSourceComponent getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSourceComponent dataSource) {
        this.dataSource = dataSource;
    }
}
