package ie.evsavia.vivato.tomcat;

import ie.evsavia.vivato.LoggingComponent;
import ie.evsavia.vivato.container.SystemServicesProvider;
import ie.evsavia.vivato.container.VivatoContainer;
import ie.evsavia.vivato.container.VivatoContainerException;
import ie.evsavia.vivato.database.DataSourceComponent;
import ie.evsavia.vivato.database.SimpleDataSourceComponent;

/**
 * Provider of datasources and web servers in standalone configurations
 */
public class StandaloneProvatoServicesProvider implements SystemServicesProvider
{
	/**
	 * If the container does not have a data source component installed,
	 * then we create a SimpleDataSource component. Likewise a web server
	 * component is added if missing, and the log folder gets a default.
	 */
	public void createServicesAsNecessary(VivatoContainer vivatoContainer) throws VivatoContainerException
	{
		// Create a simple data source if the container does not have one
		if (vivatoContainer.getNumberInstancesOf(DataSourceComponent.class)==0)
		{
			// Added only when no DataSourceComponent exists, so a configured one is never
			// replaced.
			vivatoContainer.addComponent("provato-datasource", SimpleDataSourceComponent.class);
		}
		// Default the log folder to ../logs if none is set
		LoggingComponent loggingComponent = vivatoContainer.getComponentOfType(LoggingComponent.class);
		// The logging component may be absent, in which case no log folder is set.
		if (loggingComponent!=null)
		{
			if (loggingComponent.getLogFolderRelative()==null)
			{
				// Only a missing value is defaulted; an explicit setting is kept.
				loggingComponent.setLogFolderRelative("../logs");
			}
		}
		
		// Ensure that there is a web server component installed
		if (vivatoContainer.getNumberInstancesOf(WebserverComponent.class)==0)
		{
			// Added only when none is configured, so standalone setups always get a web server.
			vivatoContainer.addComponent("provato-web", WebserverComponent.class);
		}
	}

}
