package ie.evsavia.vivato.database;

import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponent;

import javax.sql.DataSource;

/**
 * The platform's database.
 */
public interface DataSourceComponent extends VivatoComponent, ContainerConfigurable {

    /**
     * @return the data source, or null while not started
     */
    DataSource getDataSource();
}
