package ie.evsavia.monitoring;

import com.jamonapi.MonitorFactory;

/**
 * Performance figures kept by JAMon.
 */
public class Monitor {

    /**
     * @return the JAMon report as an HTML table
     */
    public static String getReport() {
        return MonitorFactory.getReport();
    }
}
