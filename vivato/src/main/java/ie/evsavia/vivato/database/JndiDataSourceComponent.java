/*
 * Supplies the platform's data source by looking it up under a JNDI name at start and dropping it
 * at stop. The container fills jndiName and dialect through the setters named by the configurable
 * properties and then calls start. getDataSource returns null until start succeeds and again after
 * stop.
 */
package ie.evsavia.vivato.database;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.VivatoComponentException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * A data source looked up by its JNDI name.
 */
public class JndiDataSourceComponent extends AbstractVivatoComponent implements DataSourceComponent {

    private static final String[] properties = {"jndiName", "dialect"};

    private String jndiName;
    private String dialect;
    private DataSource dataSource;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public void start() throws VivatoComponentException {
        try {
            dataSource = (DataSource) new InitialContext().lookup(jndiName);
        } catch (Exception e) {
            // Catches every lookup failure, including an object that is not a DataSource, so start
            // fails before setStarted runs.
            throw new VivatoComponentException("No data source at JNDI name " + jndiName + ": " + e.getMessage(), e);
        }
        setStarted(true);
    }

    public void stop() {
        dataSource = null;
        setStarted(false);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }
}
