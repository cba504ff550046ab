/*
 * Provides a data source that opens a new DriverManager connection for each getConnection call,
 * with no pooling. start loads the optional driver class, builds the inner Jdbc data source for
 * the effective url, and opens and closes one connection as a check. Only after that check passes
 * is the component marked started. Without a url, the effective url points to an embedded H2
 * database under db/provato beside the configuration folder, or under the working directory when
 * no settings object is set.
 */
package ie.evsavia.vivato.database;

import ie.evsavia.vivato.VivatoSettings;
import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.VivatoComponentException;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A JDBC data source through DriverManager. Without a url it is an embedded H2 database in the
 * db folder beside the configuration folder.
 */
public class SimpleDataSourceComponent extends AbstractVivatoComponent implements DataSourceComponent {

    private static final String[] properties = {"driverClassName", "url", "username", "password", "dialect"};

    private String driverClassName;
    private String url;
    /**
     * These defaults suit the embedded H2 url that getEffectiveUrl builds when url is empty.
     */
    private String username = "sa";
    private String password = "";
    private String dialect = "org.hibernate.dialect.H2Dialect";
    private VivatoSettings vivatoSettings;
    private DataSource dataSource;

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * Loads the driver and opens one connection to check the database.
     */
    public void start() throws VivatoComponentException {
        try {
            // A null or empty driver class skips loading and leaves DriverManager to find a
            // registered driver for the url.
            if (driverClassName != null && driverClassName.length() > 0) {
                Class.forName(driverClassName);
            }
            dataSource = new Jdbc(getEffectiveUrl());
            dataSource.getConnection().close();
        } catch (Exception e) {
            // Clearing the field keeps getDataSource null after a failed check, so dependants such
            // as RecordDatabase treat the data source as not started.
            dataSource = null;
            throw new VivatoComponentException("Cannot connect to " + getEffectiveUrl(), e);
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

    public String getEffectiveUrl() {
        if (url != null && url.length() > 0) {
            return url;
        }
        // For example, configuration folder /srv/v/conf gives /srv/v/conf/../db/provato,
        // normalized to jdbc:h2:/srv/v/db/provato; with no settings, ./db/provato is resolved
        // against the working directory.
        File base = vivatoSettings == null ? new File(".") : new File(vivatoSettings.getConfigurationFolder(), "..");
        return "jdbc:h2:" + new File(base, "db/provato").toPath().toAbsolutePath().normalize();
    }

    /**
     * Minimal DataSource over the effective url; the log writer and login timeout are only stored
     * and are not passed to DriverManager.
     */
    private class Jdbc implements DataSource {
        private final String jdbcUrl;
        private PrintWriter logWriter;
        private int loginTimeout;

        Jdbc(String jdbcUrl) {
            this.jdbcUrl = jdbcUrl;
        }

        public Connection getConnection() throws SQLException {
            // Reads username and password from the outer component on each call, so a change to
            // either applies to the next connection without a restart.
            return DriverManager.getConnection(jdbcUrl, username, password);
        }

        public Connection getConnection(String user, String pass) throws SQLException {
            return DriverManager.getConnection(jdbcUrl, user, pass);
        }

        public PrintWriter getLogWriter() {
            return logWriter;
        }

        public void setLogWriter(PrintWriter out) {
            logWriter = out;
        }

        public void setLoginTimeout(int seconds) {
            loginTimeout = seconds;
        }

        public int getLoginTimeout() {
            return loginTimeout;
        }

        /**
         * Neither a java.util.logging parent logger nor wrapping is supported.
         */
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }

        public <T> T unwrap(Class<T> type) throws SQLException {
            throw new SQLException("Not a wrapper");
        }

        public boolean isWrapperFor(Class<?> type) {
            return false;
        }
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public VivatoSettings getVivatoSettings() {
        return vivatoSettings;
    }

    public void setVivatoSettings(VivatoSettings vivatoSettings) {
        this.vivatoSettings = vivatoSettings;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }
}
