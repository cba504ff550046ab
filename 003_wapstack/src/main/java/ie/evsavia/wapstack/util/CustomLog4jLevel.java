package ie.evsavia.wapstack.util;

import org.apache.log4j.Level;

/**
 * Log level below DEBUG for frame level tracing.
 */
public class CustomLog4jLevel {

    public static final Level TRACE = Level.TRACE;
}
