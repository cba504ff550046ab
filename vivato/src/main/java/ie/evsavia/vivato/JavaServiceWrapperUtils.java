package ie.evsavia.vivato;

import java.io.IOException;

/**
 * Asks the Java Service Wrapper hosting the JVM to restart it, stop it or dump its threads (into
 * the wrapper's log). WrapperManager comes from the wrapper's jar, on the class path only under
 * the wrapper; without the wrapper each action fails with an IOException.
 */
public class JavaServiceWrapperUtils {

    private static final JavaServiceWrapperUtils instance = new JavaServiceWrapperUtils();

    private JavaServiceWrapperUtils() {
    }

    public static JavaServiceWrapperUtils getInstance() {
        return instance;
    }

    public void restart() throws IOException {
        control("restart", new Class[0], new Object[0]);
    }

    public void stop() throws IOException {
        control("stop", new Class[] {int.class}, new Object[] {0});
    }

    public void requestThreadDump() throws IOException {
        control("requestThreadDump", new Class[0], new Object[0]);
    }

    /**
     * @return true when the JVM runs under the wrapper
     */
    public boolean isControlled() {
        try {
            return Boolean.TRUE.equals(call("isControlledByNativeWrapper", new Class[0], new Object[0]));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Without the native wrapper, WrapperManager would end the JVM for restart and stop.
     */
    private void control(String method, Class[] types, Object[] args) throws IOException {
        if (!isControlled()) {
            throw new IOException("Not running under the Java Service Wrapper: cannot " + method);
        }
        call(method, types, args);
    }

    private Object call(String method, Class[] types, Object[] args) throws IOException {
        try {
            return Class.forName("org.tanukisoftware.wrapper.WrapperManager").getMethod(method, types).invoke(null, args);
        } catch (Exception e) {
            throw new IOException("The Java Service Wrapper is not available", e);
        }
    }
}
