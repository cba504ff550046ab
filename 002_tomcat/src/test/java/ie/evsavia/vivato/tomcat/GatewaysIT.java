/*
 * Tests the console's SMS and mail gateways end to end against one server started once for the
 * whole class. startServers starts GreenMail SMTP and POP3 with two mailboxes, adds the inbox and
 * smsinbox applications to the configuration, starts the server with sms.record.folder pointing at
 * a temporary folder, and logs in. The client's session cookie carries that login into every test.
 * SMS tests confirm delivery by polling that folder for .properties records. Mail tests poll
 * GreenMail or the inbox queue. Gateways stay on the shared server, so every test uses gateway
 * names no other test uses.
 */
package ie.evsavia.vivato.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SMS and e-mail gateways through the console: the SMS devices are the stand-ins, which record what
 * they submit; the mail server is GreenMail.
 */
public class GatewaysIT {

    /**
     * As a class rule the folder is created before startServers and removed after stopServers, so
     * it outlives every test and holds both the server home and the records.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static ConsoleServer server;
    static GreenMail mail;
    /**
     * The folder handed to the server as sms.record.folder; recordOf reads what the SMS gateways
     * record here, and its inbox subfolder is where an arriving SMS is dropped.
     */
    static File records;

    @BeforeClass
    public static void startServers() throws Exception {
        // Each port comes from freePort, which asks the OS for an unused port and releases it
        // before GreenMail binds it.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(ConsoleServer.freePort(), "127.0.0.1", "smtp"), new ServerSetup(ConsoleServer.freePort(), "127.0.0.1", "pop3")});
        mail.start();
        // user@localhost receives the SMTP gateway's test mail; pop@localhost is the mailbox the
        // POP gateway logs into as pop/pw.
        mail.setUser("user@localhost", "user", "pw");
        mail.setUser("pop@localhost", "pop", "pw");
        records = folder.newFolder("sms");
        server = new ConsoleServer(folder.newFolder("server"));
        // This must happen before start, because addComponents edits conf/provato-config.xml,
        // which the server reads when it starts; inbox is the POP gateway's destination and
        // smsinbox receives the arriving SMS.
        server.addComponents("<component name=\"inbox\" class=\"ie.evsavia.vivato.VivatoApplication\"/>"
                + "<component name=\"smsinbox\" class=\"ie.evsavia.vivato.VivatoApplication\"/>");
        server.start("-Dsms.record.folder=" + records.getPath());
        // The login response is not checked here; later page calls assert status 200 instead.
        server.logIn();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // startServers may have thrown before the server was assigned, and stopServers still runs
        // then.
        if (server != null) {
            server.stop();
        }
        mail.stop();
    }

    /**
     * Returns the bold message id from the result page, or null when the page lacks it; the tests
     * here ignore it.
     */
    private static String sendTest(String name, String destination) throws Exception {
        String sent = server.post("/Gateway/TestMessage", "action", "send", "id", name, "destination", destination,
                "source", "+353861111111", "content", "test from " + name).body();
        return ConsoleServer.find(sent, "The message <b>([^<]+)</b>");
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), and returns the first record whose text
     * property equals the given text.
     */
    private static Properties recordOf(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            // listFiles returns null if the folder cannot be listed, which the null check in the
            // inner loop covers.
            File[] files = records.listFiles((dir, name) -> name.endsWith(".properties"));
            for (int j = 0; files != null && j < files.length; j++) {
                Properties record = new Properties();
                record.load(Files.newBufferedReader(files[j].toPath()));
                if (text.equals(record.getProperty("text"))) {
                    return record;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no record of " + text);
    }

    @Test
    public void smsGatewaysSendThroughTheirDevices() throws Exception {
        // Each row holds the protocol, the gateway name, then name/value pairs for the second step
        // of addGateway.
        String[][] gateways = {
            {"modem", "sms_modem", "device", "/dev/ttyUSB0", "speed", "115200"},
            {"smpp", "sms_smpp", "host", "127.0.0.1", "port", "2775", "smppid", "sys1", "pass", "pw", "numberFormat", "noplus"},
            {"cimd", "sms_cimd", "host", "127.0.0.1", "port", "9971", "smppid", "c1", "pass", "pw"},
            {"ucp", "sms_ucp", "host", "127.0.0.1", "port", "5000", "destination", "smsinbox"}};
        for (int i = 0; i < gateways.length; i++) {
            String[] fields = java.util.Arrays.copyOfRange(gateways[i], 2, gateways[i].length);
            assertTrue(gateways[i][0], server.addGateway(gateways[i][0], gateways[i][1], fields).contains("State: connected"));
            sendTest(gateways[i][1], "+353870000001");
            Properties record = recordOf("test from " + gateways[i][1]);
            // Row 1 is the smpp gateway with numberFormat noplus, so its record drops the leading
            // plus: +353870000001 is recorded as 353870000001.
            assertEquals(i == 1 ? "353870000001" : "+353870000001", record.getProperty("to"));
        }
        assertTrue(server.page("/Gateway/ViewProperties?id=sms_smpp").contains("<td>id</td><td>sys1</td>"));
        assertTrue(server.page("/Gateway/List").contains("sms_ucp"));
        // The file is written under a temporary name and then moved into inbox/, so that folder
        // only ever sees it complete.
        File arriving = new File(records, "arriving.tmp");
        Files.write(arriving.toPath(), "source=+353865555555\ndestination=50050\ntext=an SMS arriving\n".getBytes());
        Files.move(arriving.toPath(), new File(records, "inbox/1.properties").toPath());
        // Waits up to about 10 s for the smsinbox queue to hold the message; the loop ends either
        // way and the next lines check the content.
        for (int i = 0; i < 100 && !server.page("/System/Queues/View?id=smsinbox").contains("Messages: 1"); i++) {
            Thread.sleep(100);
        }
        String received = server.page("/System/Queues/Browse?id=smsinbox");
        assertTrue(received.contains("<td>source</td><td>+353865555555</td>") && received.contains("<pre>an SMS arriving</pre>"));
    }

    @Test
    public void missingDevicePropertyIsShownAndModifyConnects() throws Exception {
        // Sent with no fields, the createstart step lacks the device, so the page reports the
        // missing property.
        assertTrue(server.addGateway("modem", "sms_nodevice").contains("needs the property device"));
        // The continue step shows the device input still empty, so nothing from the failed add set
        // it.
        assertTrue(server.post("/Gateway/Modify", "action", "continue", "id", "sms_nodevice", "description", "second try").body()
                .contains("<td>device</td><td><input name=\"device\" value=\"\""));
        assertTrue(server.post("/Gateway/Modify", "action", "advanced", "id", "sms_nodevice", "device", "/dev/ttyUSB1", "speed", "9600")
                .body().contains("advanced settings</h2>"));
        // save stores without starting; the config then holds ttyUSB1, and the view still shows
        // the description given at the continue step.
        server.post("/Gateway/Modify", "action", "save", "id", "sms_nodevice", "device", "/dev/ttyUSB1", "speed", "9600");
        assertTrue(server.page("/System/Config").contains("ttyUSB1"));
        assertTrue(server.page("/Gateway/View?id=sms_nodevice").contains("second try"));
        String started = server.post("/Gateway/Modify", "action", "savestart", "id", "sms_nodevice", "device", "/dev/ttyUSB1", "speed", "9600").body();
        assertTrue(started.contains("connected"));
    }

    @Test
    public void takenOrForbiddenNamesShowTheErrorPage() throws Exception {
        // sms_taken must exist first so that adding it again hits the duplicate-name error;
        // bad-name is rejected for its name alone.
        server.addGateway("ucp", "sms_taken", "host", "127.0.0.1", "port", "5000");
        assertTrue(server.post("/Gateway/Add", "action", "continue", "id", "sms_taken", "protocol", "ucp").body().contains("<h2>Error</h2>"));
        assertTrue(server.post("/Gateway/Add", "action", "continue", "id", "bad-name", "protocol", "ucp").body().contains("<h2>Error</h2>"));
    }

    @Test
    public void closedGatewayKeepsItsMessagesUntilConnected() throws Exception {
        server.addGateway("ucp", "sms_closed", "host", "127.0.0.1", "port", "5000");
        assertTrue(server.page("/Gateway/Close?id=sms_closed").contains("<p>sms_closed: closed</p>"));
        // The gateway is closed, so the message stays queued; the 1.5 s pause gives it time to
        // leave if closing did not hold it.
        sendTest("sms_closed", "+353870000002");
        Thread.sleep(1500);
        assertTrue(server.page("/System/Queues/View?id=sms_closed").contains("Messages: 1"));
        assertTrue(server.page("/Gateway/Connect?id=sms_closed").contains("State: <b>connected</b>"));
        assertEquals("+353870000002", recordOf("test from sms_closed").getProperty("to"));
    }

    @Test
    public void smtpGatewayFailsWithoutServerAndMailsWithOne() throws Exception {
        // The port comes from freePort with nothing listening on it, so the connection must fail;
        // the gateway is still created, so Modify can change it next.
        String failed = server.addGateway("smtp", "mail_out", "mailHost", "127.0.0.1", "port", "" + ConsoleServer.freePort(), "defaultFromAddress", "provato@localhost");
        assertTrue(failed.contains("Could not connect"));
        String connected = server.post("/Gateway/Modify", "action", "savestart", "id", "mail_out", "mailHost", "127.0.0.1",
                "port", "" + mail.getSmtp().getPort(), "defaultFromAddress", "provato@localhost").body();
        assertTrue(connected.contains("connected") && !connected.contains("Could not connect"));
        sendTest("mail_out", "user@localhost");
        boolean arrived = false;
        // Polls about 10 s for the first message to user@localhost whose trimmed body is the test
        // content.
        for (int i = 0; i < 100 && !arrived; i++) {
            Thread.sleep(100);
            jakarta.mail.internet.MimeMessage[] received = mail.getReceivedMessagesForDomain("user@localhost");
            arrived = received.length > 0 && GreenMailUtil.getBody(received[0]).trim().equals("test from mail_out");
        }
        assertTrue(arrived);
    }

    @Test
    public void popGatewayHandsMailsToItsDestination() throws Exception {
        // The mail is sent before the gateway exists, so it is already waiting in the mailbox at
        // the gateway's first poll.
        GreenMailUtil.sendTextEmail("pop@localhost", "someone@localhost", "hello", "mail for the inbox", mail.getSmtp().getServerSetup());
        String added = server.addGateway("pop", "mail_in", "host", "127.0.0.1", "port", "" + mail.getPop3().getPort(), "user", "pop",
                "password", "pw", "pollTimer", "1", "destination", "inbox");
        assertTrue(added.contains("State: connected"));
        for (int i = 0; i < 100 && !server.page("/System/Queues/View?id=inbox").contains("Messages: 1"); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.page("/System/Queues/Browse?id=inbox").contains("mail for the inbox"));
    }

}
