package ie.evsavia.vivato;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponentException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the licence text, one licence a line, and checks each licence. A licence is valid only
 * when its signature verifies against the vendor's key or a licence server confirms it; neither
 * exists here, so every licence is refused and the throughput stays unlicensed.
 */
public class LicensesComponent extends AbstractVivatoComponent implements ContainerConfigurable {

    public static final String REFUSED = "Refused: no vendor key or licence server is available to verify it";

    private static final String[] properties = {"licenses"};

    private String licenses;
    private Map licenseChecks = new LinkedHashMap();
    private final ThroughputEnforcer throughputEnforcer = new ThroughputEnforcer();

    public String[] getConfigurableProperties() {
        return properties;
    }

    public void start() throws VivatoComponentException {
        checkLicenses();
        setStarted(true);
    }

    public void updateLicenses(String licenses) {
        setLicenses(licenses);
        checkLicenses();
    }

    private void checkLicenses() {
        Map checks = new LinkedHashMap();
        String[] lines = licenses == null ? new String[0] : licenses.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                checks.put(lines[i].trim(), REFUSED);
                logger.warn("Licence " + lines[i].trim() + ": " + REFUSED);
            }
        }
        licenseChecks = checks;
    }

    /**
     * @return each licence with the outcome of its check
     */
    public Map getLicenseChecks() {
        return licenseChecks;
    }

    public ThroughputEnforcer getThroughputEnforcer() {
        return throughputEnforcer;
    }

    public String getLicenses() {
        return licenses;
    }

    public void setLicenses(String licenses) {
        this.licenses = licenses;
    }
}
