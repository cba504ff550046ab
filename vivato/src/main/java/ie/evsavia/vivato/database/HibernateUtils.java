package ie.evsavia.vivato.database;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class HibernateUtils {

    private static final String[] dialects = {"org.hibernate.dialect.H2Dialect", "org.hibernate.dialect.MySQLDialect",
            "org.hibernate.dialect.OracleDialect", "org.hibernate.dialect.PostgreSQLDialect",
            "org.hibernate.dialect.SQLServerDialect"};

    /**
     * @return the Hibernate dialect class names offered on the data source page
     */
    public static Set getDialectNames() {
        return new TreeSet(Arrays.asList(dialects));
    }
}
