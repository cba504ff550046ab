/*
 * Runs an embedded Tomcat that serves two WARs from the lib folder beside the configuration
 * folder. The container injects port and vivatoSettings through the setters named by
 * getConfigurableProperties. vivatoSettings must be set before start, which reads it. start builds
 * a new server each time, creates its webapps folder, registers both WARs and starts Tomcat. A
 * startup failure is turned into a VivatoComponentException. stop needs server to have been
 * created by start.
 */
package ie.evsavia.vivato.tomcat;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.VivatoSettings;
import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponentException;

import java.io.File;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class WebserverComponent extends AbstractVivatoComponent implements ContainerConfigurable
{

	/**
	 * Created anew by each start and null before the first one.
	 */
	private Tomcat server;

	/**
	 * Names the Tomcat base folder as-is; the socket may listen on this plus the cluster bump.
	 */
	private int port = 8080;

	private VivatoSettings vivatoSettings;

	public void start() throws VivatoComponentException
	{
		server = new Tomcat();
		server.setPort(calculateListenPort());
		// Parent of the configuration folder; the WAR paths and Tomcat's base folder are both
		// resolved against it.
		File baseDirectory = new File(vivatoSettings.getConfigurationFolder(),"..");
		// Tomcat's base, so the WARs expand into the webapps folder created below.
		server.setBaseDir(new File(baseDirectory, "tomcat." + port).getAbsolutePath());
		logger.info("Base directory is: " + server.getHost().getAppBase());
		logger.info("Host: " + server.getHost());
		logger.info("Port: " + calculateListenPort());
		
		// The same path as the base set above, so webapps lands inside Tomcat's base.
		File rootDir = new File(baseDirectory.getAbsolutePath(), "tomcat." + port);
		File webappsDir = new File(rootDir, "webapps");
		logger.info("Creatinf webapps folder: " + webappsDir.getAbsolutePath());
		if (!webappsDir.exists())
		{
			webappsDir.mkdirs();
		}
		
		try
		{
			// Example: configuration folder /opt/p/conf yields
			// /opt/p/conf/../lib/provato-console.war served at /provato-console.
			addContext(new File(baseDirectory, "lib/provato-console.war").getAbsolutePath(), "/provato-console");
			addContext(new File(baseDirectory, "lib/provato-server.war").getAbsolutePath(),"/provato");
		} catch (ServletException se)
		{
			logger.error("While configuring webserver", se);
			throw new VivatoComponentException("Could not start webserver", se);
		}
		
		try
		{
			server.start();
		} catch (LifecycleException e)
		{
			logger.error("While starting webserver", e);
			// Tries to stop the partly started server; a failure here is only logged so the
			// original start error is still thrown.
			try
			{
				server.stop();
			} catch (LifecycleException e1)
			{
				logger.warn("WebServerComponent stopping exception ",e1);
			}
			throw new VivatoComponentException("Could not start webserver", e);
		}
		// Marked started only after Tomcat started without an exception.
		setStarted(true);
	}
	
	private int calculateListenPort()
	{
		// Example: port 8080 with webserver.port.bump "2" gives 8082; an absent or non-numeric
		// bump keeps 8080.
		int listenPort = port;
		String bumpString = VivatoBootstrap.getClusterProperties().getProperty("webserver.port.bump");
		try
		{
			if (bumpString != null)
			{
				// parseInt accepts a leading minus, so "-10" lowers 8080 to 8070.
				int bump = Integer.parseInt(bumpString);
				listenPort += bump;
			}
		} catch (NumberFormatException nfe)
		{
		// We ignore numberformat exception and just leave the default port in place.
		}
		return listenPort;
	}

	private void addContext(String warFile, String contextPath) throws ServletException
	{
		server.addWebapp(contextPath, warFile);
	}

	public void stop()
	{
		try
		{
			// Requires a prior start, since server is only assigned there.
			server.stop();
		} catch (LifecycleException e1)
		{
			logger.error("WebServerComponent caught lifecycle exception on stop", e1);
		}
		setStarted(false);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * @return the vivatoSettings
	 */
	public VivatoSettings getVivatoSettings()
	{
		return vivatoSettings;
	}

	/**
	 * @param vivatoSettings the vivatoSettings to set
	 */
	public void setVivatoSettings(VivatoSettings vivatoSettings)
	{
		this.vivatoSettings = vivatoSettings;
	}

	/**
	 * Property names the container may set through the matching setters; the getter returns this
	 * shared array itself.
	 */
	private static String[] configurableProperties = {"port","vivatoSettings"};
	public String[] getConfigurableProperties()
	{
		return configurableProperties;
	}

}
