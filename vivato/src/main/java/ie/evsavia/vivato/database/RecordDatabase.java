/*
 * Stores one string value per string key in a two-column table named by each subclass, and creates
 * the table on first use. getDependencies fills in the container's data source when none was
 * configured, and start proves the table can be reached or made. put and getRecord each open a
 * fresh connection through open, which checks or creates the table before any statement runs. The
 * data source must be started before any of these calls, or they fail with SQLException.
 */
package ie.evsavia.vivato.database;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.DependencyNotSuppliedException;
import ie.evsavia.vivato.container.VivatoComponentException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

/**
 * Records of one value per key (a number, an id) in a table of the data source, made when
 * missing. Without a data source set, the container's one is taken.
 */
public abstract class RecordDatabase extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"dataSource"};

    private DataSourceComponent dataSource;

    protected abstract String getTable();

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * When no data source was configured, takes the first DataSourceComponent of container 0; if
     * that container is not available yet the field stays null and open rejects later calls.
     */
    public Set getDependencies() throws DependencyNotSuppliedException {
        if (dataSource == null) {
            try {
                dataSource = VivatoBootstrap.getContainer(0).getComponentOfType(DataSourceComponent.class);
            } catch (Exception e) {
                logger.debug("No container yet", e);
            }
        }
        return super.getDependencies();
    }

    public void start() throws VivatoComponentException {
        try {
            // Opens and immediately closes a connection only for its side effect: the table check
            // and creation inside open.
            open(dataSource, getTable()).close();
        } catch (SQLException e) {
            throw new VivatoComponentException("No table " + getTable() + ": " + e.getMessage(), e);
        }
        setStarted(true);
    }

    public void put(String key, String value) throws SQLException {
        try (Connection c = open(dataSource, getTable())) {
            PreparedStatement s = c.prepareStatement("UPDATE " + getTable() + " SET record_value = ? WHERE record_key = ?");
            s.setString(1, value);
            s.setString(2, key);
            // Updates first and inserts only when no row matched, so put both adds a new key and
            // replaces an existing key's value.
            if (s.executeUpdate() == 0) {
                s = c.prepareStatement("INSERT INTO " + getTable() + " (record_key, record_value) VALUES (?, ?)");
                s.setString(1, key);
                s.setString(2, value);
                s.executeUpdate();
            }
        }
    }

    /**
     * Not named get(String): the console's templates would read every property through it.
     *
     * @return the value recorded for the key, or null
     */
    public String getRecord(String key) throws SQLException {
        try (Connection c = open(dataSource, getTable())) {
            PreparedStatement s = c.prepareStatement("SELECT record_value FROM " + getTable() + " WHERE record_key = ?");
            s.setString(1, key);
            ResultSet r = s.executeQuery();
            return r.next() ? r.getString(1) : null;
        }
    }

    private static Connection open(DataSourceComponent dataSource, String table) throws SQLException {
        if (dataSource == null || dataSource.getDataSource() == null) {
            throw new SQLException("The data source " + dataSource + " is not started");
        }
        Connection c = dataSource.getDataSource().getConnection();
        // The WHERE 1 = 0 query returns no rows; it fails only if the table cannot be read, which
        // is taken as missing and leads to the CREATE below.
        try (Statement s = c.createStatement()) {
            s.executeQuery("SELECT record_key FROM " + table + " WHERE 1 = 0").close();
        } catch (SQLException missing) {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("CREATE TABLE " + table + " (record_key VARCHAR(255) PRIMARY KEY, record_value VARCHAR(255))");
            } catch (SQLException e) {
                // Closes the connection on failure, because the caller never receives it and so
                // cannot close it.
                c.close();
                throw e;
            }
        }
        return c;
    }

    public DataSourceComponent getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSourceComponent dataSource) {
        this.dataSource = dataSource;
    }
}
