package ie.evsavia.vivato.tomcat;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The laid out standalone server, started as the README says, with its own copy of conf/ and a free
 * port; and a console client keeping its session cookie.
 */
public class ConsoleServer {

    public static final File DIST = new File(System.getProperty("dist.dir", "../build/standalone/provato-1.3.1"));
    public final File home;
    public final File output;
    public final int port;
    private Process process;
    private HttpClient client = newClient();

    public ConsoleServer(File home) throws Exception {
        this.home = home;
        File conf = new File(home, "conf");
        conf.mkdirs();
        for (File file : new File(DIST, "conf").listFiles()) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(conf, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.createSymbolicLink(new File(home, "lib").toPath(), new File(DIST, "lib").getAbsoluteFile().toPath());
        output = new File(home, "server.out");
        port = freePort();
    }

    /** Adds components, as their XML elements, to this server's configuration before it starts. */
    public void addComponents(String components) throws Exception {
        File config = new File(home, "conf/provato-config.xml");
        String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
        Files.write(config.toPath(), xml.replace("</container>", components + "</container>").getBytes("UTF-8"));
    }

    /** The first match of the regular expression's group 1 in the text. */
    public static String find(String text, String regex) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static HttpClient newClient() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /** Starts the server; options go to its java command, e.g. -Dsms.record.folder=DIR. */
    public void start(String... options) throws Exception {
        java.util.List command = new java.util.ArrayList(java.util.List.of("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dprovato.config=" + new File(home, "conf").getPath(), "-Dwebserver.port.bump=" + (port - 8080)));
        command.addAll(java.util.List.of(options));
        command.addAll(java.util.List.of("-cp", new File(home, "lib").getPath() + "/*", StandaloneProvato.class.getName()));
        start(new ProcessBuilder(command));
    }

    /** Starts the server under the Java Service Wrapper with conf/wrapper.conf, as the README says. */
    public void startUnderWrapper() throws Exception {
        start(new ProcessBuilder("wrapper", "-c", new File(home, "conf/wrapper.conf").getAbsolutePath(),
                "wrapper.working.dir=" + home.getAbsolutePath(), "wrapper.java.additional.3=-Dwebserver.port.bump=" + (port - 8080)));
    }

    public void waitForExit() throws Exception {
        process.waitFor();
    }

    private void start(ProcessBuilder command) throws Exception {
        process = command.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(output)).start();
        waitUntilServing();
    }

    /** Waits until the console answers, for up to a minute. */
    public void waitUntilServing() throws Exception {
        for (int i = 0; i < 600; i++) {
            try {
                if (get("/login.vm").statusCode() == 200) {
                    return;
                }
            } catch (java.io.IOException notYet) {
            }
            if (!process.isAlive()) {
                break;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("server did not start; see " + output);
    }

    /** SIGTERM, as Ctrl-C would send; returns the exit code. */
    public int stop() throws Exception {
        process.destroy();
        return process.waitFor();
    }

    public void logOut() {
        client = newClient();
    }

    /** The page's text, which must come with status 200. */
    public String page(String path) throws Exception {
        HttpResponse<String> response = get(path);
        org.junit.Assert.assertEquals(path, 200, response.statusCode());
        return response.body();
    }

    public static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    public HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the form fields name, value, name, value... */
    public HttpResponse<String> post(String path, String... fields) throws Exception {
        StringBuffer form = new StringBuffer();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Adds and starts a gateway through the two steps of /Gateway/Add; returns the page it ends on. */
    public String addGateway(String protocol, String name, String... fields) throws Exception {
        org.junit.Assert.assertTrue(name, post("/Gateway/Add", "action", "continue", "id", name, "protocol", protocol).body().contains(name));
        String[] form = new String[fields.length + 4];
        System.arraycopy(new String[] {"action", "createstart", "id", name}, 0, form, 0, 4);
        System.arraycopy(fields, 0, form, 4, fields.length);
        return post("/Gateway/Add", form).body();
    }

    public HttpResponse<String> logIn() throws Exception {
        return post("/login", "username", "admin", "password", "admin");
    }

    public String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    private URI uri(String path) {
        return URI.create("http://localhost:" + port + "/provato-console" + path);
    }
}
