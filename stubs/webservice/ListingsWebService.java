// Stand-in for the publisher's listings web service, which cannot be had here: a small HTTP
// server on this machine (loopback). From the listings data file (stubs/listings.xml) it serves
// the client info, whose upload time is the file's last change, and the paged XML feed; it
// takes the alert registrations and serves the help and ad pages of stubs/web. The app's URL
// string resources point at port 8765; -Dlistings.port and -Dlistings.data change the port and
// the data file.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ListingsWebService {

    public static final int PORT = Integer.getInteger("listings.port", 8765);
    private static final int RESULTS_PER_PAGE = 10;

    /** Alert registrations: email to whether alerts are on. */
    private static final Map<String, Boolean> sAlerts = new ConcurrentHashMap<String, Boolean>();

    public static void main(String[] args) throws IOException {
        start(PORT, new File(System.getProperty("listings.data", "stubs/listings.xml")));
        System.out.println("Listings web service on http://localhost:" + PORT + "/");
    }

    /** Starts the service on the loopback port; stop it with the returned server's stop(0). */
    public static HttpServer start(int port, final File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/client_info", exchange -> {
            String uploaded = Instant.ofEpochMilli(data.lastModified()).toString();
            send(exchange, 200, "application/json", "{\"timeUploaded\":\"" + uploaded + "\"}");
        });
        server.createContext("/listings", exchange -> {
            String start = query(exchange).get("si");
            try {
                send(exchange, 200, "text/xml", page(data, start != null ? Integer.parseInt(start) : 1));
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        server.createContext("/alerts", exchange -> {
            Map<String, String> q = query(exchange);
            String email = q.get("email");
            if (email == null || email.isEmpty()) {
                send(exchange, 200, "text/plain", "1");
            } else {
                sAlerts.put(email, "1".equals(q.get("on")));
                System.out.println("Alerts for " + email + " of client " + q.get("client") + ": " + sAlerts.get(email));
                send(exchange, 200, "text/plain", "0");
            }
        });
        server.createContext("/", exchange -> {
            File page = new File("stubs/web", new File(exchange.getRequestURI().getPath()).getName());
            if (page.isFile()) {
                send(exchange, 200, "text/html", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        });
        server.start();
        return server;
    }

    /**
     * The feed page that starts at the 1-based index: up to ten InfoObj elements and the
     * resultCount of the whole data file. Index 0 answers the count alone.
     */
    private static String page(File data, int start) throws Exception {
        Document listings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
        NodeList items = listings.getElementsByTagName("InfoObj");
        Document page = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = page.createElement("Listings");
        page.appendChild(root);
        Element count = page.createElement("resultCount");
        count.setTextContent(String.valueOf(items.getLength()));
        root.appendChild(count);
        for (int i = start - 1; start > 0 && i < start - 1 + RESULTS_PER_PAGE && i < items.getLength(); i++) {
            root.appendChild(page.importNode(items.item(i), true));
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(page), new StreamResult(xml));
        return xml.toString("UTF-8");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }
}
