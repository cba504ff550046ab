/*
 * Rewrites phone numbers into international "+" form using one country's dialing prefixes.
 * internationaliseAllAddresses replaces a message's destination and then its source with what
 * internationalise returns. The codes and the minimum national length are container-configurable
 * properties. A code that is left null or empty turns off the rule that needs it.
 */
package ie.evsavia.vivato;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.message.VivatoMessage;

/**
 * The dialing codes of a country, to write numbers in international form (+country code).
 */
public class DialingDomain extends AbstractVivatoComponent implements ContainerConfigurable {

    /**
     * The names the container may configure, one for each getter and setter pair below.
     */
    private static final String[] properties = {"dialingDomainId", "internationalCode",
            "internationalDirectDialingCode", "nationalDirectDialingCode", "minNationalNumberLength"};

    private String dialingDomainId;
    private String internationalCode;
    private String internationalDirectDialingCode;
    private String nationalDirectDialingCode;
    /**
     * The least number of digits that must remain after the national prefix for the second rule to
     * apply; the default is 6.
     */
    private int minNationalNumberLength = 6;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public void internationaliseAllAddresses(VivatoMessage message) {
        message.setDestination(internationalise(message.getDestination()));
        message.setSource(internationalise(message.getSource()));
    }

    /**
     * "00353..." (IDD) gives "+353..."; "087..." (NDD) gives "+35387..." when the national number
     * is long enough; anything else is left alone.
     */
    String internationalise(String a) {
        // Only all-digit strings are rewritten: null, empty, "+353..." or a number with spaces
        // comes back unchanged.
        if (a == null || !a.matches("[0-9]+")) {
            return a;
        }
        // The international prefix is tried first, so with IDD "00" and NDD "0", "00353..." is
        // handled here and not by the national rule.
        if (notEmpty(internationalDirectDialingCode) && a.startsWith(internationalDirectDialingCode)) {
            return "+" + a.substring(internationalDirectDialingCode.length());
        }
        // With NDD "0", code "353" and a minimum of 6, "0871234567" leaves 9 digits after the
        // prefix and becomes "+353871234567"; "012345" leaves only 5 and is returned unchanged.
        if (notEmpty(nationalDirectDialingCode) && notEmpty(internationalCode) && a.startsWith(nationalDirectDialingCode)
                && a.length() - nationalDirectDialingCode.length() >= minNationalNumberLength) {
            return "+" + internationalCode + a.substring(nationalDirectDialingCode.length());
        }
        return a;
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public String getDialingDomainId() {
        return dialingDomainId;
    }

    public void setDialingDomainId(String dialingDomainId) {
        this.dialingDomainId = dialingDomainId;
    }

    public String getInternationalCode() {
        return internationalCode;
    }

    public void setInternationalCode(String internationalCode) {
        this.internationalCode = internationalCode;
    }

    public String getInternationalDirectDialingCode() {
        return internationalDirectDialingCode;
    }

    public void setInternationalDirectDialingCode(String internationalDirectDialingCode) {
        this.internationalDirectDialingCode = internationalDirectDialingCode;
    }

    public String getNationalDirectDialingCode() {
        return nationalDirectDialingCode;
    }

    public void setNationalDirectDialingCode(String nationalDirectDialingCode) {
        this.nationalDirectDialingCode = nationalDirectDialingCode;
    }

    public int getMinNationalNumberLength() {
        return minNationalNumberLength;
    }

    public void setMinNationalNumberLength(int minNationalNumberLength) {
        this.minNationalNumberLength = minNationalNumberLength;
    }
}
