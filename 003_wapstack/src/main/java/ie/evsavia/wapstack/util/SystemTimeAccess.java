package ie.evsavia.wapstack.util;

/**
 * The clock the WTP timers read; a subclass can stand in for it.
 */
public class SystemTimeAccess {

    public SystemTimeAccess() {
    }

    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
