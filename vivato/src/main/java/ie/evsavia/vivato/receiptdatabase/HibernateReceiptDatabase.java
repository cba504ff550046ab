/*
 * Starts a receipt database component only when its configured data source is present and can hand
 * out a connection. start borrows one connection and closes it at once as the check.
 */
package ie.evsavia.vivato.receiptdatabase;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.database.DataSourceComponent;

/**
 * The receipt database on the data source; starting checks that the data source answers. Nothing
 * here records receipts yet.
 */
public class HibernateReceiptDatabase extends AbstractVivatoComponent implements ReceiptDatabase, ContainerConfigurable {

    private static final String[] properties = {"dataSource"};

    private DataSourceComponent dataSource;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public void start() throws VivatoComponentException {
        // A data source that is not set, or whose component has not yet produced a DataSource,
        // fails start before any connection is tried.
        if (dataSource == null || dataSource.getDataSource() == null) {
            throw new VivatoComponentException("The data source " + dataSource + " is not started");
        }
        try {
            // Closing at once returns the connection; only the ability to get one is tested.
            dataSource.getDataSource().getConnection().close();
        } catch (Exception e) {
            throw new VivatoComponentException("The data source " + dataSource + " does not answer", e);
        }
        setStarted(true);
    }

    public DataSourceComponent getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSourceComponent dataSource) {
        this.dataSource = dataSource;
    }
}
