/*
 * Exercises queue pages on one server, where each test uses its own application queue, so messages
 * never cross between tests. The helpers send, headOf and sizeOf read ids and counts out of the
 * console's HTML with ConsoleServer.find. Most tests only send and read through the form pages.
 * The last test also switches message services and restarts the shared server.
 */
package ie.evsavia.vivato.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Queues, their messages, retry policies and the message service switch, through the console.
 * Five applications own the queues app1 to app5.
 */
public class QueuesIT {

    /**
     * The whole folder root becomes the server home and is removed after stopServer.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static ConsoleServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ConsoleServer(folder.getRoot());
        // Builds one component element per application, app1 to app5, before the server starts and
        // reads them.
        StringBuffer applications = new StringBuffer();
        for (int i = 1; i <= 5; i++) {
            applications.append("<component name=\"app" + i + "\" class=\"ie.evsavia.vivato.VivatoApplication\"/>");
        }
        server.addComponents(applications.toString());
        server.start();
        server.logIn();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Sends a message through the console's form and returns its id. */
    private static String send(String queue, String destination, String content) throws Exception {
        String sent = server.post("/System/Queues/SendMessage", "id", queue, "destination", destination, "source", "00441234567",
                "content", content).body();
        String id = ConsoleServer.find(sent, "Its id is <b>([^<]+)</b>");
        // The page is the assertion message, so a failure shows what the console answered.
        assertNotNull(sent, id);
        return id;
    }

    private static String headOf(String queue) throws Exception {
        // Reads the first Id row of the browse page; it is null when the queue shows none.
        return ConsoleServer.find(server.page("/System/Queues/Browse?id=" + queue), "<td>Id</td><td>([^<]+)</td>");
    }

    private static int sizeOf(String queue) throws Exception {
        // If the View page lacks the count, find returns null and parseInt throws.
        return Integer.parseInt(ConsoleServer.find(server.page("/System/Queues/View?id=" + queue), "Messages: (\\d+)"));
    }

    @Test
    public void sendBrowseAndOpenAContentPart() throws Exception {
        // With dialing domain ie, 0871234567 shows as +353871234567 (national 0 becomes +353) and
        // 00441234567 as +441234567 (00 becomes +).
        server.post("/System/AddDialingDomain", "dialingDomainId", "ie", "internationalCode", "353",
                "internationalDirectDialingCode", "00", "nationalDirectDialingCode", "0");
        String id = send("app1", "0871234567", "hello");
        assertTrue(server.page("/System/Queues/List").contains("app1"));
        String browsed = server.page("/System/Queues/Browse?id=app1");
        assertTrue(browsed.contains(id));
        assertTrue(browsed.contains("+353871234567") && browsed.contains("+441234567"));
        // get is used for part 7 because page would assert status 200, while a missing part must
        // answer 404.
        assertEquals("hello", server.page("/System/Queues/Content/" + id + "/0"));
        assertEquals(404, server.get("/System/Queues/Content/" + id + "/7").statusCode());
        // browsing leaves the message in its queue
        assertEquals(id, headOf("app1"));
        assertEquals(1, sizeOf("app1"));
    }

    @Test
    public void deleteAndMoveTheHeadMessage() throws Exception {
        String id = send("app2", "+353861111111", "to move");
        // A delete naming an id that is not in the queue must leave the real message in place.
        server.post("/System/Queues/ReceiveMessage", "id", "app2", "messageId", "stale-id", "action", "delete");
        assertEquals(id, headOf("app2"));
        // A move to a queue that does not exist is reported, and the message stays.
        HttpResponse<String> missing = server.post("/System/Queues/ReceiveMessage", "id", "app2", "messageId", id, "action", "move",
                "newQueue", "nosuch");
        assertTrue(missing.body().contains("Non-existant queue"));
        assertEquals(id, headOf("app2"));
        server.post("/System/Queues/ReceiveMessage", "id", "app2", "messageId", id, "action", "move", "newQueue", "app3");
        assertEquals(0, sizeOf("app2"));
        assertEquals(id, headOf("app3"));
        server.post("/System/Queues/ReceiveMessage", "id", "app3", "messageId", id, "action", "delete");
        assertEquals(0, sizeOf("app3"));
    }

    @Test
    public void clearUpToN() throws Exception {
        for (int i = 0; i < 3; i++) {
            send("app4", "+35386000000" + i, "message " + i);
        }
        // With max 2, two of three messages go; without max, the rest go.
        server.post("/System/Queues/Clear", "id", "app4", "action", "clear", "max", "2");
        assertEquals(1, sizeOf("app4"));
        server.post("/System/Queues/Clear", "id", "app4", "action", "clear");
        assertEquals(0, sizeOf("app4"));
    }

    @Test
    public void retryPolicySettingsAreAddedAndDeleted() throws Exception {
        // Adds an entry for the error text Network timeout to provato-retry-policy; the config
        // page then shows it and deletion removes it.
        server.post("/RetryPolicy/Add", "id", "provato-retry-policy", "errorMessage", "Network timeout", "asString", "3x60");
        assertTrue(server.page("/system/retrypolicy.vm").contains("Network timeout"));
        assertTrue(server.page("/System/Config").contains("Network"));
        server.post("/RetryPolicy/Delete", "id", "provato-retry-policy", "errorMessage", "Network timeout");
        assertTrue(!server.page("/system/retrypolicy.vm").contains("Network timeout"));
    }

    @Test
    public void switchingMessageServicesAndEnviousSurvivesARestart() throws Exception {
        String[] services = {"jms", "inmemory", "envious"};
        String id = null;
        // After each switch the message just sent must be the head of app5.
        for (int i = 0; i < services.length; i++) {
            server.post("/System/MessageService", "messageService", services[i]);
            id = send("app5", "+353870000000", services[i]);
            assertEquals(services[i], id, headOf("app5"));
        }
        assertTrue(server.page("/System/Config").contains("EnviousVivatoMessageService"));
        // The stop and start reuse the same home and port; logIn runs again for the new process.
        server.stop();
        server.start();
        server.logIn();
        // Under envious, the last message keeps its id and its content across the restart.
        assertEquals(id, headOf("app5"));
        assertEquals("envious", server.page("/System/Queues/Content/" + id + "/0"));
    }
}
