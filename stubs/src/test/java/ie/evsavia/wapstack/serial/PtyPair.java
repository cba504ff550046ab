package ie.evsavia.wapstack.serial;

import java.io.File;
import java.io.IOException;

/**
 * Two linked pseudo-terminals made by socat; what is written on one end is read on the other.
 */
public class PtyPair {

    public final String end1;
    public final String end2;
    private Process socat;

    public PtyPair(File folder, String name) throws Exception {
        end1 = new File(folder, name + "1").getPath();
        end2 = new File(folder, name + "2").getPath();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end1, "pty,raw,echo=0,link=" + end2).inheritIO().start();
        for (int i = 0; i < 100 && !(new File(end1).exists() && new File(end2).exists()); i++) {
            Thread.sleep(50);
        }
        if (!new File(end2).exists()) {
            throw new IOException("socat made no pseudo-terminals");
        }
    }

    /** Killed, as socat can outlive a SIGTERM and then holds the test JVM's output open. */
    public void close() {
        socat.destroyForcibly();
    }
}
