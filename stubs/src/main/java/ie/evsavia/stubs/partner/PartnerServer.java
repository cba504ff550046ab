package ie.evsavia.stubs.partner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the partner HTTP servers the gateways post to: an MMSC's MM7 interface (3GPP TS
 * 23.140, SOAP), another instance of the platform, and the MIG, ATK and WIN servers. On 127.0.0.1
 * it records each request as the file &lt;id&gt;.txt in its folder (request line, headers, a blank
 * line, the body), with a fresh id. It answers an MM7 SubmitReq with a SubmitRsp (status 1000, the
 * id as MessageID) and any other POST with the id as text. With --fail it answers an MM7 request
 * with a SOAP fault of status 4006 and any other with HTTP 500.
 * <p/>
 * <code>PartnerServer port folder [--fail]</code>
 */
public class PartnerServer implements HttpHandler {

    private final File folder;
    private final boolean fail;

    public PartnerServer(File folder, boolean fail) {
        this.folder = folder;
        this.fail = fail;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        byte[] body = exchange.getRequestBody().readAllBytes();
        OutputStream out = new FileOutputStream(new File(folder, id + ".txt"));
        try {
            out.write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\r\n").getBytes("UTF-8"));
            for (Iterator i = exchange.getRequestHeaders().entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext();) {
                    out.write((e.getKey() + ": " + v.next() + "\r\n").getBytes("UTF-8"));
                }
            }
            out.write("\r\n".getBytes("UTF-8"));
            out.write(body);
        } finally {
            out.close();
        }
        String text = new String(body, "UTF-8");
        int status = 200;
        String type = "text/plain; charset=utf-8";
        String answer = fail ? "Service unavailable" : id;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            answer = "Only POST";
        } else if (text.indexOf("SubmitReq") >= 0) {
            String ns = find(text, "SubmitReq\\s+xmlns=\"([^\"]*)\"");
            String code = fail ? "4006</StatusCode><StatusText>Service unavailable"
                    : "1000</StatusCode><StatusText>Success";
            String rsp = "<MM7Version>" + find(text, "MM7Version>([^<]*)<") + "</MM7Version><Status><StatusCode>"
                    + code + "</StatusText></Status>";
            type = "text/xml; charset=utf-8";
            answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Header>"
                    + "<mm7:TransactionID xmlns:mm7=\"" + ns + "\" env:mustUnderstand=\"1\">"
                    + find(text, "TransactionID[^>]*>([^<]*)<") + "</mm7:TransactionID></env:Header><env:Body>"
                    + (fail ? "<env:Fault><faultcode>env:Server</faultcode><faultstring>Server error</faultstring>"
                    + "<detail><RSErrorRsp xmlns=\"" + ns + "\">" + rsp + "</RSErrorRsp></detail></env:Fault>"
                    : "<SubmitRsp xmlns=\"" + ns + "\">" + rsp + "<MessageID>" + id + "</MessageID></SubmitRsp>")
                    + "</env:Body></env:Envelope>\n";
            status = fail ? 500 : 200;
        } else if (fail) {
            status = 500;
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + status + ", " + id);
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3 || (args.length == 3 && !args[2].equals("--fail"))) {
            System.err.println("Usage: PartnerServer <port> <record folder> [--fail]");
            System.exit(2);
        }
        File folder = new File(args[1]);
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new PartnerServer(folder, args.length == 3));
        server.start();
        System.out.println("Partner server on 127.0.0.1:" + server.getAddress().getPort() + ", recording in " + folder);
    }
}
