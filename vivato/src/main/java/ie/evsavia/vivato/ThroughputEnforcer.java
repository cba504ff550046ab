package ie.evsavia.vivato;

/**
 * The licensed rate of messages. No licence can be verified here (see LicensesComponent), so it is
 * always the unlicensed rate.
 */
public class ThroughputEnforcer {

    public static final int UNLICENSED_MESSAGES_PER_MINUTE = 10;

    public int getMessagesPerMinute() {
        return UNLICENSED_MESSAGES_PER_MINUTE;
    }
}
