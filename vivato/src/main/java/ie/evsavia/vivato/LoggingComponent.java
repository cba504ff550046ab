/*
 * Attaches two size-rolling log files to the log4j root logger while started and detaches them on
 * stop. start works out the folder from the VivatoSettings configuration folder and
 * logFolderRelative, creates it and opens both appenders before adding either, so a failure to
 * open a file adds nothing to the root logger. The events appender passes INFO and above from
 * every logger; the debug appender passes DEBUG and above, and the configured level decides how
 * much of ie.evsavia reaches it.
 */
package ie.evsavia.vivato;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponentException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Writes the event log (INFO and above) and the debug log (ie.evsavia.* from the configured level,
 * DEBUG by default) into its log folder, relative to the configuration folder.
 */
public class LoggingComponent extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"logFolderRelative", "level"};

    private String logFolderRelative;
    /**
     * A name that log4j does not recognise falls back to DEBUG when start applies it.
     */
    private String level = "DEBUG";
    private VivatoSettings vivatoSettings;
    private Appender events;
    private Appender debug;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public synchronized void start() throws VivatoComponentException {
        File folder = getLogFolder();
        // The result is ignored: if the folder cannot be made, opening the files below throws and
        // start fails with the folder's path.
        folder.mkdirs();
        try {
            events = appender(getEventLogFile(), Level.INFO);
            debug = appender(getDebugLogFile(), Level.DEBUG);
        } catch (IOException e) {
            throw new VivatoComponentException("Cannot write logs in " + folder.getAbsolutePath(), e);
        }
        Logger.getRootLogger().addAppender(events);
        Logger.getRootLogger().addAppender(debug);
        Logger.getLogger("ie.evsavia").setLevel(Level.toLevel(level, Level.DEBUG));
        setStarted(true);
        logger.info("Logging to " + folder.getAbsolutePath());
    }

    private Appender appender(File file, Level threshold) throws IOException {
        // Append mode keeps the entries of earlier runs; at 1MB a file rolls to .1 and then .2, so
        // each log takes at most three files, about 3MB.
        RollingFileAppender a = new RollingFileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), file.getPath(), true);
        a.setMaxFileSize("1MB");
        a.setMaxBackupIndex(2);
        a.setThreshold(threshold);
        return a;
    }

    public synchronized void stop() {
        // A null events appender means not started or already stopped, so a second stop only
        // clears the flag.
        if (events != null) {
            // Setting a null level makes ie.evsavia inherit the root logger's level again.
            Logger.getLogger("ie.evsavia").setLevel(null);
            Logger.getRootLogger().removeAppender(events);
            Logger.getRootLogger().removeAppender(debug);
            events.close();
            debug.close();
            events = null;
        }
        setStarted(false);
    }

    public File getLogFolder() {
        // Without settings the base is the working directory; without logFolderRelative the logs
        // go in the configuration folder itself, e.g. folder conf with "logs" gives
        // conf/logs/events.log.
        File base = vivatoSettings == null ? new File(".") : vivatoSettings.getConfigurationFolder();
        return logFolderRelative == null ? base : new File(base, logFolderRelative);
    }

    public File getEventLogFile() {
        return new File(getLogFolder(), "events.log");
    }

    public File getDebugLogFile() {
        return new File(getLogFolder(), "debug.log");
    }

    public String getLogFolderRelative() {
        return logFolderRelative;
    }

    public void setLogFolderRelative(String logFolderRelative) {
        this.logFolderRelative = logFolderRelative;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public VivatoSettings getVivatoSettings() {
        return vivatoSettings;
    }

    public void setVivatoSettings(VivatoSettings vivatoSettings) {
        this.vivatoSettings = vivatoSettings;
    }
}
