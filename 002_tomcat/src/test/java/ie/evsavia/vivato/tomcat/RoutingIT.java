/*
 * Exercises routers, routes and applications on one server. startServers starts a PartnerServer on
 * a free port, configures provato-jms with an embedded broker on another free port, starts the
 * server and logs in. It then creates appsoap, apprest, appjms, appjmsxml, and apppush, which
 * pushes to the partner's /deliver. Router tests build routers through Router/Add and AddCriteria.
 * Delivery checks use queue counts, files the partner writes to posts, and the broker queue. Later
 * tests add their own applications and routers under names no other test uses, since everything
 * stays on the shared server.
 */
package ie.evsavia.vivato.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ie.evsavia.stubs.partner.PartnerServer;

import java.io.File;
import java.nio.file.Files;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Routers, routes and applications through the console; soap-push deliveries reach the partner
 * stand-in, JMS deliveries the embedded broker.
 */
public class RoutingIT {

    /**
     * Created before startServers and removed after stopServer, so posts and the server home last
     * for every test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static ConsoleServer server;
    /**
     * The partner's output folder; postedTo deletes each file it matches so the same post is never
     * returned twice.
     */
    static File posts;
    /**
     * Both apppush and, later, appmod's soap-push interface point at this partner.
     */
    static int partnerPort;
    /**
     * The embedded broker listens here, and the JMS test connects its own ActiveMQ client to it.
     */
    static int brokerPort;

    @BeforeClass
    public static void startServers() throws Exception {
        posts = folder.newFolder("posts");
        partnerPort = ConsoleServer.freePort();
        PartnerServer.main(new String[] {"" + partnerPort, posts.getPath()});
        server = new ConsoleServer(folder.newFolder("server"));
        brokerPort = ConsoleServer.freePort();
        // Added before start, because the server reads the component from its configuration when
        // it starts.
        server.addComponents("<component name=\"provato-jms\" class=\"ie.evsavia.vivato.messaging.jms.JmsMessageService\">"
                + "<property name=\"embeddedBrokerConnector\">tcp://127.0.0.1:" + brokerPort + "</property></component>");
        server.start();
        server.logIn();
        // replace drops the hyphen from the name: jms-xml gives appjmsxml.
        for (String type : new String[] {"soap", "rest", "jms", "jms-xml"}) {
            addApplication("app" + type.replace("-", ""), type);
        }
        // soap-push takes its server URL and timeouts as extra clientInterface fields.
        addApplication("apppush", "soap-push", "clientInterface.serverUrl", "http://127.0.0.1:" + partnerPort + "/deliver",
                "clientInterface.connectionTimeout", "5000", "clientInterface.socketTimeout", "5000");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // startServers may have thrown before the server was assigned.
        if (server != null) {
            server.stop();
        }
    }

    private static String post(String path, String... fields) throws Exception {
        return server.post(path, fields).body();
    }

    /**
     * Posts a fixed form with correlation disabled, node #ALL and time constraints "0 0", followed
     * by any extra name/value pairs, and asserts the created page; "0 0" is also what releases the
     * message held in the modify test.
     */
    private static String addApplication(String name, String type, String... more) throws Exception {
        String[] form = {"action", "save", "id", name, "_clientInterfaceType", type, "_correlationId", "disabled",
            "preferredNode", "#ALL", "_messageTimeConstraints", "0 0"};
        // copyOf pads the array with nulls, which arraycopy then fills with the extra pairs.
        String[] all = java.util.Arrays.copyOf(form, form.length + more.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        String added = post("/Application/Add", all);
        assertTrue(added, added.contains("Application " + name + " created"));
        return added;
    }

    /**
     * The continue step must offer a defaultDestination field; the second step sends one
     * defaultDestination pair per default, so two defaults give action, create, id, r2,
     * defaultDestination, apprest, defaultDestination, appsoap.
     */
    private static String addRouter(String name, String action, String... defaults) throws Exception {
        assertTrue(post("/Router/Add", "action", "continue", "id", name, "type", "message", "preferredNode", "#ALL",
                "direction", "mo").contains("name=\"defaultDestination\""));
        String[] form = new String[4 + 2 * defaults.length];
        System.arraycopy(new String[] {"action", action, "id", name}, 0, form, 0, 4);
        for (int i = 0; i < defaults.length; i++) {
            form[4 + 2 * i] = "defaultDestination";
            form[5 + 2 * i] = defaults[i];
        }
        return post("/Router/Add", form);
    }

    private static int sizeOf(String queue) throws Exception {
        return Integer.parseInt(ConsoleServer.find(server.page("/System/Queues/View?id=" + queue), "Messages: (\\d+)"));
    }

    /**
     * Puts id first, so send("r3", "source", "+1", "content", "held") posts
     * id=r3&source=%2B1&content=held, with a router's id used as a queue.
     */
    private static void send(String queue, String... fields) throws Exception {
        String[] form = java.util.Arrays.copyOf(new String[] {"id", queue}, 2 + fields.length);
        System.arraycopy(fields, 0, form, 2, fields.length);
        post("/System/Queues/SendMessage", form);
    }

    /**
     * Polls up to about 10 s, then asserts the size with the queue name as the message.
     */
    private static void waitForSize(String queue, int size) throws Exception {
        for (int i = 0; i < 100 && sizeOf(queue) != size; i++) {
            Thread.sleep(100);
        }
        assertEquals(queue, size, sizeOf(queue));
    }

    /**
     * Polls up to about 10 s for a file starting with the POST line for the path.
     */
    private static String postedTo(String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (File file : posts.listFiles()) {
                String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                if (text.startsWith("POST " + path)) {
                    file.delete();
                    return text;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing posted to " + path);
    }

    @Test
    public void routerIsBuiltStepByStepWithEveryKindOfRoute() throws Exception {
        // createaddroutes leads from creation straight to the page for adding routes.
        assertTrue(addRouter("r1", "createaddroutes", "appsoap").contains("Add a route to r1"));
        assertTrue(post("/Router/AddCriteria", "action", "save", "id", "r1", "destination", "apprest", "name1", "source",
                "value1", "+35386*").contains("source = +35386*"));
        // The value field's name depends on the criterion, here value1contentTypeDrop and
        // value2lastNetworkDrop.
        assertTrue(post("/Router/AddCriteria", "action", "save", "id", "r1", "destination", "apppush", "name1", "contenttype",
                "value1contentTypeDrop", "image/jpeg", "name2", "lastnetwork", "value2lastNetworkDrop", "netA").contains("lastnetwork = netA"));
        assertTrue(post("/Router/AddCriteria", "action", "save", "id", "r1", "destination", "appjms", "name1", "userField1", "value1", "a",
                "name2", "destination", "value2", "555", "name3", "MobileNetwork", "value3", "netB").contains("MobileNetwork = netB"));
        String before = server.page("/Router/View?id=r1");
        // A route with a blank name and value must add nothing; split length is one more than the
        // number of attributes rows, so equal lengths mean equal counts.
        post("/Router/AddCriteria", "action", "save", "id", "r1", "destination", "appsoap", "name1", "", "value1", "");
        assertEquals(before.split("<td>attributes</td>").length, server.page("/Router/View?id=r1").split("<td>attributes</td>").length);
        // lastapp, deliveryreceipt and serviceprovider are flags given the value x, and each shows
        // as its own row.
        assertTrue(post("/Router/AddCriteria", "action", "save", "id", "r1", "lastapp", "x").contains("<td>lastapplication</td>"));
        assertTrue(post("/Router/AddCriteria", "action", "save", "id", "r1", "deliveryreceipt", "x", "destination", "appjmsxml")
                .contains("<td>deliveryreceipt</td>"));
        assertTrue(post("/Router/AddCriteria", "action", "save", "id", "r1", "serviceprovider", "x", "destination", "apprest")
                .contains("<td>serviceprovider</td>"));
        String edited = post("/Router/Modify", "action", "continue", "id", "r1", "description", "renamed");
        // The continue page lists one ModifyCriteria link per route; the first link gives the
        // first route's number.
        String first = ConsoleServer.find(edited, "ModifyCriteria\\?id=r1&amp;route=(\\d+)");
        assertTrue(post("/Router/ModifyCriteria", "action", "save", "id", "r1", "route", first, "destination", "apprest",
                "name1", "source", "value1", "+35387*").contains("source = +35387*"));
        // Cutting the page at the last DeleteCriteria link makes find see only the last route, the
        // serviceprovider one.
        String last = ConsoleServer.find(edited.substring(edited.lastIndexOf("DeleteCriteria")), "route=(\\d+)");
        // The GET shows a confirmation naming the route, and only the POST deletes it.
        assertTrue(server.page("/Router/DeleteCriteria?id=r1&route=" + last).contains("serviceprovider"));
        assertFalse(post("/Router/DeleteCriteria", "action", "delete", "id", "r1", "route", last).contains("<td>serviceprovider</td>"));
        // The description given at the continue step shows on the view page.
        assertTrue(server.page("/Router/View?id=r1").contains("renamed"));
    }

    @Test
    public void plainAndWebServiceRoutersAreAddedModifiedAndDeleted() throws Exception {
        assertTrue(addRouter("r2", "create", "apprest", "appsoap").contains("Router r2 created"));
        assertTrue(post("/Router/ModifyDefaultDestination", "action", "save", "id", "r2", "defaultDestination", "appjms")
                .contains("Router r2 saved"));
        // (?s) lets .* cross lines, so appjms may come anywhere after the default cell.
        assertTrue(server.page("/Router/View?id=r2").matches("(?s).*<td>default</td>.*appjms.*"));
        post("/Router/Add", "action", "continue", "id", "wsr", "type", "webservice", "description", "ws", "preferredNode", "#ALL");
        // A webservice router is created without any default destination.
        assertTrue(post("/Router/Add", "action", "create", "id", "wsr").contains("WebServiceRouter"));
        // The GET shows the confirmation, and the following POST deletes the router.
        assertTrue(server.page("/Router/Delete?id=r2").contains("r2"));
        post("/Router/Delete", "action", "delete", "id", "r2");
        assertFalse(server.page("/Router/List").contains("View?id=r2"));
    }

    @Test
    public void deliveryFollowsTheFirstMatchingRouteOrTheDefault() throws Exception {
        addApplication("appreceipts", "rest");
        addRouter("r3", "createaddroutes", "appsoap");
        post("/Router/AddCriteria", "action", "save", "id", "r3", "destination", "apprest", "name1", "source", "value1", "+35386*");
        post("/Router/AddCriteria", "action", "save", "id", "r3", "deliveryreceipt", "x", "destination", "appreceipts");
        // Baselines, because other tests may already have put messages in apprest and appsoap.
        int rest = sizeOf("apprest");
        int soap = sizeOf("appsoap");
        // The client never follows redirects, so the Location header of the StartDelivery answer
        // can be checked.
        assertTrue(server.location(server.get("/Router/StartDelivery?id=r3")).endsWith("/router/list.vm"));
        send("r3", "source", "+353861234", "content", "by source");
        send("r3", "source", "+44999", "contentType", "message/delivery-status", "content", "receipt");
        // matches both routes: only the first takes it
        send("r3", "source", "+353865678", "contentType", "message/delivery-status", "content", "both");
        send("r3", "source", "+44333", "content", "no match");
        // Expected totals: by source and both go to apprest (+2), receipt goes to appreceipts (1),
        // and no match goes to the default appsoap (+1).
        waitForSize("r3", 0);
        waitForSize("apprest", rest + 2);
        waitForSize("appreceipts", 1);
        waitForSize("appsoap", soap + 1);
        // With delivery stopped, a message sent to r3 must still be there 1.5 s later.
        server.get("/Router/StopDelivery?id=r3");
        send("r3", "source", "+1", "content", "held");
        Thread.sleep(1500);
        assertEquals(1, sizeOf("r3"));
        server.get("/Router/StartDelivery?id=r3");
        waitForSize("r3", 0);
        // a restart of the router keeps its delivery going
        server.get("/Debug/Restart?id=r3");
        send("r3", "source", "+1", "content", "after the restart");
        waitForSize("r3", 0);
    }

    @Test
    public void soapPushApplicationPostsToThePartner() throws Exception {
        // apppush must post a deliverMessage call carrying the content to the partner's /deliver.
        send("apppush", "source", "+353861111111", "content", "pushed");
        String posted = postedTo("/deliver");
        assertTrue(posted.contains("deliverMessage") && posted.contains("pushed"));
    }

    @Test
    public void jmsApplicationPutsMessagesOnItsQueue() throws Exception {
        send("appjms", "source", "+353862222222", "content", "over jms");
        Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + brokerPort).createConnection();
        try {
            // The JMS connection must be started before the consumer can receive; it is closed in
            // finally whatever the outcome.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue("appjms-client"));
            // After 10000 ms without a message, receive returns null and getText fails the test.
            TextMessage received = (TextMessage) consumer.receive(10000);
            assertEquals("over jms", received.getText());
        } finally {
            connection.close();
        }
    }

    @Test
    public void applicationsAreModifiedViewedAndDeleted() throws Exception {
        addApplication("appmod", "soap");
        // Switches appmod to soap-push with correlation enabled and a delivery window two to three
        // hours ahead; at 22 h that window is 0 to 1.
        String modified = post("/Application/Modify", "action", "save", "id", "appmod", "_clientInterfaceType", "soap-push",
                "clientInterface.serverUrl", "http://127.0.0.1:" + partnerPort + "/modified", "clientInterface.connectionTimeout", "4000",
                "clientInterface.socketTimeout", "4000", "_correlationId", "enabled", "preferredNode", "#ALL",
                "_messageTimeConstraints", hourFromNow(2) + " " + hourFromNow(3));
        assertTrue(modified.contains("enabled, kept in provato-correlationid-database"));
        // Sent outside the window, the message must still be queued 1.5 s later.
        send("appmod", "source", "+353863333333", "content", "held outside the window");
        Thread.sleep(1500);
        assertEquals(1, sizeOf("appmod"));
        // Time constraints "0 0" and disabled correlation let the held message go out to
        // /modified.
        post("/Application/Modify", "action", "save", "id", "appmod", "_clientInterfaceType", "soap-push",
                "clientInterface.serverUrl", "http://127.0.0.1:" + partnerPort + "/modified", "clientInterface.connectionTimeout", "4000",
                "clientInterface.socketTimeout", "4000", "_correlationId", "disabled", "preferredNode", "#ALL", "_messageTimeConstraints", "0 0");
        assertTrue(postedTo("/modified").contains("held outside the window"));
        String webService = post("/Application/Add", "action", "save", "id", "appws", "_clientInterfaceType", "webservice",
                "clientInterface.serverUrl", "http://127.0.0.1:1/ws", "clientInterface.connectionTimeout", "1000",
                "clientInterface.socketTimeout", "2000", "description", "ws");
        // The confirmation must show both timeouts in milliseconds.
        assertTrue(webService.contains("connection 1000 ms, socket 2000 ms"));
        // a bad timeout or a missing client interface type is an error, and nothing is kept
        assertTrue(post("/Application/Modify", "action", "save", "id", "appws", "clientInterface.serverUrl", "http://127.0.0.1:1/ws",
                "clientInterface.connectionTimeout", "soon", "clientInterface.socketTimeout", "2000").contains("<h2>Error</h2>"));
        assertTrue(post("/Application/Add", "action", "save", "id", "appbadws", "_clientInterfaceType", "webservice",
                "clientInterface.connectionTimeout", "1000").contains("<h2>Error</h2>"));
        assertTrue(post("/Application/Add", "action", "save", "id", "appnotype").contains("<h2>Error</h2>"));
        // Neither failed add may leave its application in the configuration.
        String config = server.page("/System/Config");
        assertFalse(config.contains("appbadws") || config.contains("appnotype"));
        assertTrue(server.page("/Application/View?id=appmod").contains("soap-push"));
        // Each application is deleted through its confirmation page and then the POST, after which
        // its View link is gone from the list.
        for (String name : new String[] {"appws", "appmod"}) {
            assertTrue(server.page("/Application/Delete?id=" + name).contains(name));
            post("/Application/Delete", "action", "delete", "id", name);
            assertFalse(server.page("/Application/List").contains("View?id=" + name));
        }
    }

    /**
     * Wraps past midnight: at hour 23, hourFromNow(2) is 1.
     */
    private static int hourFromNow(int hours) {
        return (java.time.ZonedDateTime.now().getHour() + hours) % 24;
    }
}
