/*
 * Drives the console's MMS, HTTP and web-service gateways against one server started once for the
 * class. startServers launches two PartnerServer instances on free ports, one writing into records
 * and one given --fail writing into failures. It also starts GreenMail SMTP and runs
 * GsmModemStandIn on one end of a PtyPair with wapRoot as its folder, then starts the server and
 * logs in. Each test adds gateways through the console, sends a test message, and waits for its
 * trace in a folder or mailbox. Every test deletes the gateways it adds before it ends.
 */
package ie.evsavia.vivato.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import ie.evsavia.stubs.modem.GsmModemStandIn;
import ie.evsavia.stubs.partner.PartnerServer;
import ie.evsavia.wapstack.serial.PtyPair;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MMS, HTTP and web-service gateways through the console, against the partner stand-in (one
 * answering, one failing), GreenMail, and the modem stand-in on a pseudo-terminal.
 */
public class MmsGatewaysIT {

    /**
     * Created before startServers and removed after stopServers, so it holds every folder, the
     * pseudo-terminal and the server home for all tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static ConsoleServer server;
    static GreenMail mail;
    /**
     * end1 goes to GsmModemStandIn and end2 becomes the cellular gateway's device, so the two talk
     * over the pair.
     */
    static PtyPair pty;
    static File records;
    /**
     * Files from the partner started with --fail; the mm7 test reads the refused request here.
     */
    static File failures;
    /**
     * GsmModemStandIn's folder; the cellular test waits here for sent.mms, the name at the end of
     * its mmscUrl.
     */
    static File wapRoot;
    /**
     * Base URLs; each test appends a path such as /mm7, so requests to one partner can be told
     * apart by that path.
     */
    static String partner;
    static String failingPartner;

    @BeforeClass
    public static void startServers() throws Exception {
        records = folder.newFolder("records");
        failures = folder.newFolder("failures");
        wapRoot = folder.newFolder("wap");
        // PartnerServer.main must return for setup to go on, so each partner keeps serving after
        // it, and the port variable can be reused for the second one.
        int port = ConsoleServer.freePort();
        PartnerServer.main(new String[] {"" + port, records.getPath()});
        partner = "http://127.0.0.1:" + port;
        port = ConsoleServer.freePort();
        PartnerServer.main(new String[] {"" + port, failures.getPath(), "--fail"});
        failingPartner = "http://127.0.0.1:" + port;
        mail = new GreenMail(new ServerSetup(ConsoleServer.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        pty = new PtyPair(folder.getRoot(), "tty");
        // GsmModemStandIn.main runs on its own thread, and an interrupt only restores the thread's
        // interrupt flag.
        Thread modem = new Thread(() -> {
            try {
                GsmModemStandIn.main(new String[] {pty.end1, wapRoot.getPath()});
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // As a daemon, the modem thread does not keep the JVM alive after the tests.
        modem.setDaemon(true);
        modem.start();
        server = new ConsoleServer(folder.newFolder("server"));
        server.start();
        server.logIn();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        if (server != null) {
            server.stop();
        }
        mail.stop();
        // The pseudo-terminal is closed only after the server, and with it the cellular gateway's
        // device, has stopped.
        pty.close();
    }

    private static String post(String path, String... fields) throws Exception {
        return server.post(path, fields).body();
    }

    /**
     * The content is "Hello from " plus the gateway name, which the tests later search for.
     */
    private static void sendTest(String name, String destination, String source) throws Exception {
        post("/Gateway/TestMessage", "action", "send", "id", name, "destination", destination, "source", source,
                "contentType", "text/plain", "content", "Hello from " + name);
    }

    /** The text of the first file in the folder holding the text, waiting for it to come. */
    private static String fileHolding(File in, String text) throws Exception {
        // Polls up to 150 times, 100 ms apart (about 15 s), and returns the first file whose text
        // contains the given text.
        for (int i = 0; i < 150; i++) {
            for (File file : in.listFiles()) {
                // ISO-8859-1 maps every byte to a character, so binary message files decode
                // without error.
                String content = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
                if (content.contains(text)) {
                    return content;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(text + " not in " + in);
    }

    private static void closeAndDelete(String name) throws Exception {
        assertTrue(server.page("/Gateway/Close?id=" + name).contains("<p>" + name + ": closed</p>"));
        post("/Gateway/Delete", "action", "delete", "id", name);
        // The closing quote in the match keeps a longer name that starts with this one from
        // counting as this gateway.
        assertFalse(server.page("/Gateway/List").contains("View?id=" + name + "\""));
    }

    @Test
    public void httpGatewaysPostEachMessageToTheirServer() throws Exception {
        // Pairs of protocol and gateway name; each gateway posts to the partner at a path equal to
        // its protocol.
        String[][] gateways = {{"provato", "peer_gw"}, {"mig", "mig_gw"}, {"atk", "atk_gw"}, {"win", "win_gw"}};
        for (int i = 0; i < gateways.length; i++) {
            String name = gateways[i][1];
            String added = server.addGateway(gateways[i][0], name, "reconnectEverySeconds", "1", "serverUrl", partner + "/" + gateways[i][0], "connectionTimeout", "5000", "socketTimeout", "5000");
            assertTrue(name, added.contains("State: connected"));
            sendTest(name, "+353871234567", "+353861111111");
            // The expected text has + for each space, as in a form-urlencoded body, and the file
            // must start with the POST line for that protocol's path.
            assertTrue(fileHolding(records, "Hello+from+" + name).startsWith("POST /" + gateways[i][0]));
            closeAndDelete(name);
        }
    }

    @Test
    public void mm7GatewaySubmitsAndShowsTheMmscsRefusal() throws Exception {
        assertTrue(server.addGateway("mm7", "mm7_gw", "reconnectEverySeconds", "1", "mm7Config", "3gpp", "serverUrl", partner + "/mm7", "connectionTimeout", "5000",
                "socketTimeout", "5000").contains("State: connected"));
        sendTest("mm7_gw", "+353871234567", "12345");
        String submitted = fileHolding(records, "Hello from mm7_gw");
        // The source 12345 given to sendTest must appear as the ShortCode of the SubmitReq.
        assertTrue(submitted.contains("SubmitReq") && submitted.contains("<ShortCode>12345</ShortCode>"));
        // savestart switches the gateway to the nokia setting and the failing partner and restarts
        // it.
        post("/Gateway/Modify", "action", "savestart", "id", "mm7_gw", "mm7Config", "nokia", "serverUrl", failingPartner + "/mm7",
                "connectionTimeout", "5000", "socketTimeout", "5000");
        sendTest("mm7_gw", "+353871234567", "12345");
        assertTrue(fileHolding(failures, "Hello from mm7_gw").contains("REL-5-MM7-1-2"));
        String list = server.page("/Gateway/List");
        // Polls the list for up to about 5 s until the gateway's status shows 4006.
        for (int i = 0; i < 50 && !list.contains("4006"); i++) {
            Thread.sleep(100);
            list = server.page("/Gateway/List");
        }
        assertTrue(list.contains("MM7 status 4006"));
        // The refused message stays in the gateway's queue.
        assertTrue(server.page("/System/Queues/View?id=mm7_gw").contains("Messages: 1"));
        // Back on the answering partner, the queued message goes out and the queue drains to 0
        // within about 10 s.
        post("/Gateway/Modify", "action", "savestart", "id", "mm7_gw", "mm7Config", "ericsson", "serverUrl", partner + "/mm7",
                "connectionTimeout", "5000", "socketTimeout", "5000");
        for (int i = 0; i < 100 && !server.page("/System/Queues/View?id=mm7_gw").contains("Messages: 0"); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.page("/System/Queues/View?id=mm7_gw").contains("Messages: 0"));
        closeAndDelete("mm7_gw");
    }

    @Test
    public void mmsOverSmtpGatewayMailsEachMessage() throws Exception {
        assertTrue(server.addGateway("mmssmtp", "mms_smtp", "reconnectEverySeconds", "1", "mailHost", "127.0.0.1", "smtpPort", "" + mail.getSmtp().getPort(),
                "defaultFromAddress", "mms@localhost").contains("State: connected"));
        sendTest("mms_smtp", "user@localhost", "mms@localhost");
        // Waits up to 10000 ms for one mail; this is the only test in the class that mails, so
        // index 0 is that mail.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("Hello from mms_smtp"));
        closeAndDelete("mms_smtp");
    }

    /**
     * Fails the test if it runs longer than 120000 ms.
     */
    @Test(timeout = 120000)
    public void cellularGatewayPostsThroughTheWapStack() throws Exception {
        String added = server.addGateway("cellular", "mms_cell", "reconnectEverySeconds", "1", "device", pty.end2, "speed", "115200", "mmscUrl", "http://mmsc/sent.mms",
                "accessPointName", "internet", "wapGateway", "127.0.0.1");
        assertTrue(added, added.contains("State: connected"));
        sendTest("mms_cell", "+353871234567", "+353861111111");
        File sent = new File(wapRoot, "sent.mms");
        // Waits up to about 30 s for sent.mms to appear in wapRoot.
        for (int i = 0; i < 300 && !sent.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(fileHolding(wapRoot, "Hello from mms_cell").length() > 0);
        assertTrue(sent.exists());
        closeAndDelete("mms_cell");
    }

    @Test
    public void webServiceGatewaysStartAndStop() throws Exception {
        // Network ie1 (mcc 272, mnc 01) must exist before the gateways refer to it as
        // mobilenetwork-ie1.
        post("/System/AddNetwork", "networkId", "ie1", "mcc", "272", "mnc", "01");
        String[] protocols = {"webservice", "zteussd"};
        for (int i = 0; i < protocols.length; i++) {
            String name = "ws_" + protocols[i];
            // A single continue post carries all fields, and the gateway then appears in the list.
            post("/Gateway/Add", "action", "continue", "id", name, "protocol", protocols[i], "description", "web service " + i,
                    "mobileNetwork", "mobilenetwork-ie1", "noRouteError", "No route", "throttleMaxPerHour", "100");
            server.page("/Gateway/Close?id=" + name);
            // With (?s), the lazy .*? captures from the gateway's own name cell to the end of its
            // row, so only its own state is checked; a missing row makes find return null and the
            // check throw.
            assertTrue(ConsoleServer.find(server.page("/Gateway/List"), "(?s)(<td>" + name + "</td>.*?</tr>)").contains("stopped"));
            server.page("/Gateway/Connect?id=" + name);
            assertTrue(ConsoleServer.find(server.page("/Gateway/List"), "(?s)(<td>" + name + "</td>.*?</tr>)").contains("started"));
            server.page("/Gateway/Close?id=" + name);
            assertTrue(ConsoleServer.find(server.page("/Gateway/List"), "(?s)(<td>" + name + "</td>.*?</tr>)").contains("stopped"));
            assertTrue(server.page("/System/Config").contains("web service " + i));
            post("/Gateway/Delete", "action", "delete", "id", name);
            // Deleting the gateway removes it from the list.
            assertFalse(server.page("/Gateway/List").contains(name));
        }
    }
}
