/*
 * Integration tests for the system settings pages, run against one console server that lives in a
 * "server" subfolder of a temporary directory and is logged in once for all tests. Each test posts
 * form fields to a settings endpoint. It then reads the rendered page or the /System/Config XML to
 * see that the change reached the component configuration. Tests that change state other tests
 * depend on, such as the console password, put it back in a finally block. One test starts a
 * second server under a wrapper in its own "wrapped" folder, and one runs the external snmpget
 * tool.
 */
package ie.evsavia.vivato.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The system settings pages and the components behind them.
 */
public class SystemIT {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static ConsoleServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // A named subfolder keeps this server's home apart from the "wrapped" home the wrapper
        // test creates in the same temporary folder.
        server = new ConsoleServer(folder.newFolder("server"));
        server.start();
        server.logIn();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns the command's stdout and stderr merged; the output is read to the end before
     * waitFor, so a full pipe cannot stall the child. The exit status is ignored, because callers
     * only inspect the text.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    @Test
    public void newConsolePasswordLogsIn() throws Exception {
        server.post("/System/Console", "password", "s3cret");
        try {
            server.logOut();
            // After the password change, logIn() with its usual credentials lands back on the
            // form, while the new password reaches the index.
            assertTrue(server.location(server.logIn()).endsWith("/login.vm"));
            assertTrue(server.location(server.post("/login", "username", "admin", "password", "s3cret")).endsWith("/index.vm"));
        } finally {
            // Puts back the password the other tests log in with, then rebuilds the session.
            server.post("/System/Console", "password", "admin");
            server.logIn();
        }
    }

    @Test
    public void settingsPagesSaveTheirComponents() throws Exception {
        // The logging page answers with the form itself, so the saved level is read from the
        // response body.
        assertTrue(server.post("/System/Logging", "level", "INFO").body().contains("value=\"INFO\""));
        server.post("/System/Platform", "serverBaseUrl", "http://provato.test/");
        server.post("/System/MmsOverWml", "expiryHours", "48");
        server.post("/System/LongMessages", "timeoutSeconds", "90");
        assertTrue(server.location(server.post("/System/Email", "smtpHost", "mail.provato.test")).endsWith("/system/email.vm"));
        String xml = server.page("/System/Config");
        assertTrue(xml.contains("<property name=\"level\">INFO</property>"));
        assertTrue(xml.contains("http://provato.test/") && xml.contains("<property name=\"expiryHours\">48</property>")
                && xml.contains("<property name=\"timeoutSeconds\">90</property>") && xml.contains("mail.provato.test"));
        assertTrue(server.page("/system/email.vm").contains("mail.provato.test"));
    }

    @Test
    public void registryEntriesAreAddedReAddedAndDeleted() throws Exception {
        // Each row holds the add path, id field, one value field, the component name prefix, the
        // delete path and the list page. The loop runs the same add, re-add, delete and bad-id
        // steps on all three registries.
        String[][] kinds = {
            {"/System/AddDialingDomain", "dialingDomainId", "internationalCode", "dialingdomain-", "/System/DeleteDialingDomain", "/system/dialingdomains.vm"},
            {"/System/AddNetwork", "networkId", "mnc", "mobilenetwork-", "/System/DeleteNetwork", "/system/mobilenetworks.vm"},
            {"/System/AddServiceProvider", "serviceproviderId", "description", "serviceProvider-", "/System/DeleteServiceProvider", "/system/serviceproviders.vm"}};
        for (int i = 0; i < kinds.length; i++) {
            String[] kind = kinds[i];
            // The component name is the prefix plus the posted id, so row 0 gives
            // dialingdomain-e0.
            String name = kind[3] + "e" + i;
            assertTrue(server.location(server.post(kind[0], kind[1], "e" + i, kind[2], "first")).endsWith(kind[5]));
            // Re-adding the same id must replace the entry's value, not add a second entry.
            server.post(kind[0], kind[1], "e" + i, kind[2], "second");
            String xml = server.page("/System/Config");
            // Equal first and last positions of the name attribute mean it occurs at most once in
            // the XML.
            assertEquals(name, xml.indexOf("name=\"" + name + "\""), xml.lastIndexOf("name=\"" + name + "\""));
            assertTrue(xml.contains(">second<") && !xml.contains(">first<"));
            assertTrue(server.page(kind[5]).contains("second"));
            // The delete page must name the entry on a GET; the POST that follows removes it from
            // the configuration.
            assertTrue(server.page(kind[4] + "?id=" + name).contains(name));
            server.post(kind[4], "id", name);
            assertFalse(server.page("/System/Config").contains(name));
            // An id containing a space is answered with the error page instead of a redirect.
            assertTrue(server.post(kind[0], kind[1], "bad id", kind[2], "x").body().contains("<h2>Error</h2>"));
        }
        // a blank minimum length keeps the default
        assertTrue(server.location(server.post("/System/AddDialingDomain", "dialingDomainId", "blank", "minNationalNumberLength", " "))
                .endsWith("/system/dialingdomains.vm"));
        // 6 is the length the added dialing domain keeps when the posted minimum is blank.
        assertTrue(server.page("/System/Config").contains("<property name=\"minNationalNumberLength\">6</property>"));
        server.post("/System/DeleteDialingDomain", "id", "dialingdomain-blank");
    }

    @Test
    public void dataSourceIsConfiguredAndSwitched() throws Exception {
        server.post("/System/Database", "dialect", "H2");
        String xml = server.page("/System/Config");
        assertTrue(xml.contains("HibernateReceiptDatabase") && xml.contains("LastNetworkDatabase"));
        // One switch of the data source type leaves nothing bound at the JNDI name. A second
        // switch plus re-posting H2 brings back the simple data source component.
        server.post("/System/Database", "action", "switchtype");
        assertTrue(server.page("/system/database.vm").contains("No data source at JNDI name"));
        server.post("/System/Database", "action", "switchtype");
        server.post("/System/Database", "dialect", "H2");
        // Restarting the receipt database lets it pick up the restored data source and report
        // started.
        server.get("/Debug/Restart?id=provato-receipt-database");
        String database = server.page("/system/database.vm");
        assertTrue(database.contains("SimpleDataSourceComponent") && !database.contains("No data source at JNDI name"));
        assertTrue(database.contains("<td>provato-receipt-database</td><td>ie.evsavia.vivato.receiptdatabase.HibernateReceiptDatabase</td><td>started</td>"));
    }

    @Test
    public void snmpAgentAnswersWhileOn() throws Exception {
        // A free port is used instead of a fixed SNMP port. The -t 1 -r 0 options make snmpget
        // wait one second without retries, so the off check ends quickly.
        int port = ConsoleServer.freePort();
        String[] get = {"snmpget", "-v2c", "-c", "public", "-t", "1", "-r", "0", "127.0.0.1:" + port, "1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.3.0"};
        server.post("/System/Snmp", "usesnmp", "true", "port", "" + port, "community", "public");
        String answer = run(get);
        assertTrue(answer, answer.contains("Provato 1.3.1") && answer.contains("Timeticks"));
        server.post("/System/Snmp", "usesnmp", "false");
        // With the agent off, the same query must time out, showing the port is no longer
        // answered.
        assertTrue(run(get).contains("Timeout"));
    }

    @Test
    public void everyLicenceIsRefused() throws Exception {
        // The node name is the text of the first option element in the licences form.
        String node = ConsoleServer.find(server.page("/System/Licenses"), "<option>([^<]+)</option>");
        String licences = server.post("/System/Licenses", "licenses", "PROVATO-1111\nPROVATO-2222", "nodeName", node).body();
        // Both newline-separated licences must be refused: two occurrences of the word split the
        // body into three parts.
        assertEquals(2, licences.split("Refused").length - 1);
        assertTrue(licences.contains("Messages per minute allowed: 10"));
        assertTrue(server.page("/System/Config").contains("PROVATO-2222"));
    }

    @Test
    public void componentIsUpdatedThroughSystemUpdate() throws Exception {
        // The network is added with mnc 01, so the update to 99 shows up as a change in the XML.
        server.post("/System/AddNetwork", "networkId", "upd", "mcc", "272", "mnc", "01");
        // _componentName picks the component and _targetPage is where the response points
        // afterwards; the remaining field is saved as a property.
        HttpResponse<String> updated = server.post("/System/Update", "_componentName", "mobilenetwork-upd", "mnc", "99",
                "_targetPage", "/system/mobilenetworks.vm");
        assertTrue(server.location(updated).endsWith("/system/mobilenetworks.vm"));
        assertTrue(server.page("/System/Config").contains("<property name=\"mnc\">99</property>"));
    }

    /**
     * Three minutes leaves room for two start-ups of the wrapped server plus the log polling.
     */
    @Test(timeout = 180000)
    public void wrapperRestartsStopsAndDumpsThreads() throws Exception {
        ConsoleServer wrapped = new ConsoleServer(folder.newFolder("wrapped"));
        // The wrapped server writes logs/wrapper.log, the file that waitFor polls below.
        wrapped.startUnderWrapper();
        try {
            wrapped.logIn();
            assertTrue(wrapped.page("/System/Console").contains("value=\"restart\""));
            File log = new File(wrapped.home, "logs/wrapper.log");
            wrapped.post("/Wrapper", "action", "threaddump");
            waitFor(log, "Full thread dump");
            try {
                // The restart can drop the connection before any reply, so an IOException here is
                // expected and ignored.
                wrapped.post("/Wrapper", "action", "restart");
            } catch (java.io.IOException answeredNothing) {
            }
            waitFor(log, "JVM requested a restart");
            Thread.sleep(3000);
            wrapped.waitUntilServing();
            wrapped.logIn();
            try {
                wrapped.post("/Wrapper", "action", "stop");
            } catch (java.io.IOException answeredNothing) {
            }
            // The stop action ends the wrapped process; the stop in finally still runs when any
            // step before it failed.
            wrapped.waitForExit();
        } finally {
            wrapped.stop();
        }
    }

    /**
     * Polls every 100 ms, up to 300 times (about 30 seconds), re-reading the whole file each time.
     * A file that does not exist yet counts as no match.
     */
    private static void waitFor(File log, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(text + " not in " + log);
    }
}
