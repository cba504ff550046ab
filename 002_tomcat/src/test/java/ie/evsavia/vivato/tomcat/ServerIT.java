/*
 * Integration tests that drive one running console server over HTTP and share its logged-in
 * session across all tests. The class rule supplies a temporary home directory. startServer
 * launches the server there and logs in once, and stopServer stops it after the last test. Tests
 * that log out or restart the server log back in before they end, because later tests rely on a
 * live session. Checks read page bodies, where responses point, and the server's captured output
 * for start-up and shutdown messages.
 */
package ie.evsavia.vivato.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The standalone server's console: log in, status, JAMon, visual status, logs, configuration,
 * inspector, and a saved change surviving a restart.
 */
public class ServerIT {

    /**
     * JUnit creates this folder before startServer runs and deletes it after stopServer, so the
     * server's home lasts exactly as long as the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared by every test, so a change one test makes (session, debug flag, restart) is seen by
     * the tests that run after it.
     */
    static ConsoleServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ConsoleServer(folder.getRoot());
        server.start();
        // Logging in once here lets each test call page() without its own log-in.
        server.logIn();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Null when construction failed in startServer, so teardown must not call stop on it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void logInSendsWrongPasswordBackToTheForm() throws Exception {
        // Starts logged out so the redirects below show what an unauthenticated client gets.
        server.logOut();
        try {
            assertTrue(server.location(server.get("/System/Status")).endsWith("/login.vm"));
            assertTrue(server.location(server.post("/login", "username", "admin", "password", "wrong")).endsWith("/login.vm"));
            assertTrue(server.location(server.get("/index.vm")).endsWith("/login.vm"));
            assertTrue(server.location(server.logIn()).endsWith("/index.vm"));
            assertTrue(server.page("/index.vm").contains("/System/Status"));
        } finally {
            // Restores the shared session even when an assertion failed, so later tests still find
            // the console logged in.
            server.logIn();
        }
    }

    @Test
    public void statusJamonAndVisualPages() throws Exception {
        String status = server.page("/System/Status");
        assertTrue(status.contains("1.3.1"));
        assertTrue(status.contains("provato-web"));
        assertTrue(status.contains("WebserverComponent"));
        String started = new String(Files.readAllBytes(server.output.toPath()));
        // Only output before the boot-complete marker is checked, so SEVERE lines logged after
        // start-up don't count; if the marker were absent, indexOf gives -1 and substring throws.
        assertFalse(started.substring(0, started.indexOf("Boot up complete")).contains("SEVERE"));
        // Cuts the page from the database component's cell to the end of its table row, so the
        // started state found belongs to that component and not to another row.
        String row = status.substring(status.indexOf(">provato-lastapplication-database<"));
        assertTrue(row.substring(0, row.indexOf("</tr>")).contains("<td>started</td>"));
        assertTrue(server.page("/System/Debug").contains("Component start"));
        String svg = server.page("/Visual");
        assertTrue(svg.contains("<svg") && svg.contains("provato-web"));
    }

    @Test
    public void logViewsAndConfigurationXml() throws Exception {
        String events = server.page("/Log/Events");
        assertTrue(events.contains("events.log") && events.contains("Starting provato-console"));
        String debug = server.page("/Log/Debug");
        assertTrue(debug.contains("debug.log") && debug.contains("Starting provato-console"));
        String xml = server.page("/System/Config");
        assertTrue(xml.contains("<container>") && xml.contains("ie.evsavia.vivato.tomcat.WebserverComponent"));
    }

    @Test
    public void inspectorChangesAndRestartsAComponent() throws Exception {
        assertTrue(server.page("/Debug/Inspect?id=provato-console").contains("name=\"consoleRole\""));
        HttpResponse<String> modified = server.post("/Debug/Modify", "id", "provato-console", "consoleRole", "operators");
        assertTrue(server.location(modified).endsWith("/Debug/Inspect?id=provato-console"));
        assertTrue(server.location(server.get("/Debug/Restart?id=provato-console")).endsWith("/Debug"));
        assertTrue(server.page("/Debug/Inspect?id=provato-console").contains("value=\"operators\""));
        // An unknown id still renders the inspector with the component list instead of an error
        // page.
        String unknown = server.page("/Debug/Inspect?id=no-such-component");
        assertTrue(unknown.contains("<h2>Inspector</h2>") && unknown.contains("provato-web"));
    }

    @Test
    public void savedChangeSurvivesARestart() throws Exception {
        assertTrue(server.page("/System/Status").contains("Debug mode: false"));
        assertTrue(server.location(server.get("/System/SetDebug")).endsWith("/System/Status"));
        assertTrue(server.page("/System/Status").contains("Debug mode: true"));
        // The test requires stop() to return 143 and the shutdown line to be logged, so the debug
        // flag read after start() must have come from saved configuration.
        assertEquals(143, server.stop());
        assertTrue(new String(Files.readAllBytes(server.output.toPath())).contains("Shutdown complete."));
        server.start();
        // The restarted server needs a fresh log-in before its status page can be read.
        server.logIn();
        assertTrue(server.page("/System/Status").contains("Debug mode: true"));
    }
}
