// Stand-in for the channel's backend: catalogue API, subscriber sign-in API, analytics receiver and static media.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final Path ROOT = Path.of("stubs", "server");
    private static final Path STATIC = ROOT.resolve("static");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int SCHEDULE_ITEMS = 4;
    private static final Map<String, String> TYPES = Map.of("m3u8", "application/vnd.apple.mpegurl",
            "vtt", "text/vtt; charset=utf-8", "png", "image/png", "html", "text/html; charset=utf-8");
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final List<String> pings = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static Element data;
    private static HttpServer server;

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server on http://127.0.0.1:8089/");
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(ROOT.resolve("data/catalogue.xml").toFile()).getDocumentElement();
            for (Element site : children(data, "site")) {
                for (Element user : children(site, "user")) {
                    passwords.put(user.getAttribute("name"), user.getAttribute("password"));
                }
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            server.createContext("/catalogue.xml", xml(StubServer::catalogue));
            server.createContext("/iws.xml", xml(StubServer::iws));
            server.createContext("/analytics", StubServer::analytics);
            server.createContext("/", StubServer::file);
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setPaid(String username, boolean isPaid) {
        if (isPaid) {
            paid.add(username);
        } else {
            paid.remove(username);
        }
    }

    public static List<String> pings() {
        synchronized (pings) {
            return new ArrayList<>(pings);
        }
    }

    private static String catalogue(Map<String, String> q) {
        Element account = find(data, "account", q.get("AccountID"));
        StringBuilder out = new StringBuilder();
        if ("getCategories".equals(q.get("cmd"))) {
            Element parent = q.containsKey("CategoryID") ? find(account, "category", q.get("CategoryID")) : account;
            if (parent != null) {
                for (Element category : children(parent, "category")) {
                    write(out, category);
                }
            }
        } else if ("getVideos".equals(q.get("cmd"))) {
            if (q.containsKey("ScheduleID")) {
                schedule(out, find(data, "schedule", q.get("ScheduleID")), LocalDateTime.parse(q.get("Now"), DATE));
            } else if (q.containsKey("Search")) {
                String term = q.get("Search").toLowerCase(Locale.ROOT);
                NodeList videos = account == null ? null : account.getElementsByTagName("video");
                for (int i = 0; videos != null && i < videos.getLength(); i++) {
                    Element video = (Element) videos.item(i);
                    if (lowerText(video, "title").contains(term) || lowerText(video, "description").contains(term)) {
                        write(out, video);
                    }
                }
            } else {
                Element category = find(data, "category", q.get("CategoryID"));
                if (category != null) {
                    for (Element video : children(category, "video")) {
                        write(out, video);
                    }
                }
            }
        }
        return "<response>" + out + "</response>";
    }

    private static void schedule(StringBuilder out, Element schedule, LocalDateTime now) {
        if (schedule == null) {
            return;
        }
        List<Element> items = children(schedule, "item");
        long cycle = 0;
        for (Element item : items) {
            cycle += length(item);
        }
        LocalDateTime dayStart = now.toLocalDate().atStartOfDay();
        long elapsed = Duration.between(dayStart, now).getSeconds();
        LocalDateTime start = dayStart.plusSeconds(elapsed - elapsed % cycle);
        int index = 0;
        while (!start.plusSeconds(length(items.get(index))).isAfter(now)) {
            start = start.plusSeconds(length(items.get(index)));
            index = (index + 1) % items.size();
        }
        for (int n = 0; n < SCHEDULE_ITEMS; n++) {
            Element item = items.get(index);
            out.append("<video><starttime>").append(DATE.format(start)).append("</starttime><liveplayoutscheduleitemid>")
                    .append(item.getAttribute("id")).append("</liveplayoutscheduleitemid>");
            writeBody(out, item);
            out.append("</video>");
            start = start.plusSeconds(length(item));
            index = (index + 1) % items.size();
        }
    }

    private static String iws(Map<String, String> q) {
        if (find(data, "site", q.get("SiteID")) == null) {
            return error("Unknown site.");
        }
        String username = q.getOrDefault("Username", "");
        String password = q.getOrDefault("Password", "");
        switch (q.getOrDefault("cmd", "")) {
            case "signup":
                if (username.isEmpty() || password.isEmpty() || q.getOrDefault("Email", "").isEmpty()) {
                    return error("Username, email and password are required.");
                }
                if (!password.equals(q.get("Password2"))) {
                    return error("The passwords do not match.");
                }
                if (!"1".equals(q.get("Terms"))) {
                    return error("You must accept the terms of use.");
                }
                if (passwords.putIfAbsent(username, password) != null) {
                    return error("That username is already taken.");
                }
                return token(username);
            case "login":
                return password.equals(passwords.get(username)) ? token(username) : error("Invalid username or password.");
            case "hasAccess":
                String owner = tokens.get(q.getOrDefault("AuthToken", ""));
                if (owner == null) {
                    return error("Invalid auth token.");
                }
                return "<response><access>" + (paid.contains(owner) ? 1 : 0) + "</access></response>";
            default:
                return error("Unknown command.");
        }
    }

    private static String token(String username) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, username);
        return "<response><authtoken>" + token + "</authtoken></response>";
    }

    private static String error(String message) {
        return "<response><error>" + escape(message) + "</error></response>";
    }

    private static void analytics(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only".getBytes(UTF_8));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        System.out.println("analytics ping: " + body);
        synchronized (pings) {
            pings.add(body);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static void file(HttpExchange exchange) throws IOException {
        Path file = STATIC.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(STATIC) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static HttpHandler xml(Function<Map<String, String>, String> api) {
        return exchange -> {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            if (q.containsKey("Password")) {
                send(exchange, 400, "text/plain", "Passwords go in the request body".getBytes(UTF_8));
                return;
            }
            q.putAll(query(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            String body;
            try {
                body = api.apply(q);
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", String.valueOf(e).getBytes(UTF_8));
                return;
            }
            send(exchange, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(UTF_8));
        };
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return query;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element find(Element scope, String tag, String id) {
        NodeList list = scope == null || id == null ? null : scope.getElementsByTagName(tag);
        for (int i = 0; list != null && i < list.getLength(); i++) {
            if (id.equals(((Element) list.item(i)).getAttribute("id"))) {
                return (Element) list.item(i);
            }
        }
        return null;
    }

    private static String lowerText(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? "" : found.get(0).getTextContent().toLowerCase(Locale.ROOT);
    }

    private static long length(Element item) {
        return Long.parseLong(children(item, "length").get(0).getTextContent().trim());
    }

    private static void write(StringBuilder out, Element element) {
        out.append('<').append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            out.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
                    .append(escape(attributes.item(i).getNodeValue())).append('"');
        }
        out.append('>');
        writeBody(out, element);
        out.append("</").append(element.getTagName()).append('>');
    }

    private static void writeBody(StringBuilder out, Element element) {
        List<Element> elements = children(element, null);
        if (elements.isEmpty()) {
            out.append(escape(element.getTextContent().trim()));
        }
        for (Element child : elements) {
            if (!child.getTagName().equals("category") && !child.getTagName().equals("video")) {
                write(out, child);
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
