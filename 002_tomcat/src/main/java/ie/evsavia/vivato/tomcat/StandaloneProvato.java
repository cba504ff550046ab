/*
 * Boots the Provato container from a configuration folder and keeps the JVM alive until shutdown.
 * main takes the folder from the provato.config system property, or else builds a default from the
 * build version, then points java.io.tmpdir at a sibling tmp folder. Next it installs the
 * keep-alive thread and the shutdown hook, and only then creates the container. A thread blocks on
 * a semaphore with no permits, and shutdown, run by the JVM shutdown hook, releases it before
 * stopping the server.
 */
package ie.evsavia.vivato.tomcat;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.VivatoBuildInformation;

import java.io.File;

import org.apache.log4j.Logger;

public class StandaloneProvato
{
	static Logger logger = Logger.getLogger(StandaloneProvato.class);
	
	/**
	 * Zero initial permits, so the first acquire blocks until shutdown releases one.
	 */
	static Semaphore shutdownSemaphore = new Semaphore(0);

	public static void main(String[] args)
	{
		long start = System.currentTimeMillis();
		logger.info("Starting up Provato:   " + VivatoBuildInformation.getBuildInformation());
		String version = VivatoBuildInformation.getVersion();
		if (version == null)
		{
			version = "1.3.1";
		}
		// Example: with version "1.3.1" and no property set, this resolves to
		// build/standalone/provato-1.3.1/conf against the working directory.
		String configFolderName = System.getProperty("provato.config", "build/standalone/provato-"+version+"/conf");
		File configurationFolder = new File(configFolderName);
		// Done before createContainer, so java.io.tmpdir already holds the new path while
		// components are created.
		setupTempFolder(configurationFolder);
		setupShutdownHooks();
		
		logger.info("Provato Configuration: " + configurationFolder.getAbsolutePath());
		VivatoBootstrap.createContainer(new StandaloneProvatoServicesProvider(), configurationFolder);
		
		long end = System.currentTimeMillis();
		// Milliseconds become seconds in the log, e.g. 2500 logs as 2.5s.
		double time = end-start;
		logger.info("Boot up complete in "+(time/1000.0)+"s.");
	}
	
	private static void setupShutdownHooks()
	{
		Runnable waitForShutdown = new Runnable() {
			// Keep the process alive until we are shut down
			public void run()
			{
				try {
					shutdownSemaphore.acquire();
				} catch (InterruptedException e) {
					logger.error("Keep-alive thread interrupted! Should shutdown now.", e);
				}
			}
		};
		// Started from main, this thread is non-daemon and holds the JVM open after main returns,
		// until acquire succeeds or is interrupted.
		Thread waitThread = new Thread(waitForShutdown, "Provato-Wait4Shutdown");
		waitThread.start();
		
		Runnable shutdownHookTask = new Runnable() {
			public void run()
			{
				StandaloneProvato.shutdown();
			}
		};
		Thread shutdownHook = new Thread(shutdownHookTask);
		// Runs when the JVM begins shutting down, which routes exit through shutdown.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}
	
	private static void setupTempFolder(File configurationFolder)
	{
		// Use ../tmp relative to the config folder as the temp folder
		// and ensure that it exists
		File tempFolder = new File(configurationFolder, "../tmp");
		tempFolder.mkdirs();
		System.setProperty("java.io.tmpdir", tempFolder.getAbsolutePath());
	}

	public static void shutdown()
	{
		logger.info("Shutting down Provato:   " + VivatoBuildInformation.getBuildInformation());
		// Released first so the keep-alive thread can finish while the server shuts down.
		shutdownSemaphore.release();
		VivatoBootstrap.serverShutDown();
		logger.info("Shutdown complete.");
	}
}
