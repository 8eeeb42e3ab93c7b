/*
 * STAND-IN for a room system (a device: played here, not rebuilt). One HTTP server answers the paths of all five
 * control protocols (Tandberg HTTP, Polycom HDX, Polycom RealPresence, Lifesize Icon, Tely) and keeps one call that a
 * dial sets and a hangup clears. It takes only the configured credentials, in the form each protocol sends them, and
 * prints each command it takes.
 *
 * Usage: RoomSystem PORT USERNAME PASSWORD
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoomSystem {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern XML_NUMBER = Pattern.compile("<Number>(.*?)</Number>");

    private final String username;
    private final String password;
    private final Set<String> sessions = new HashSet<>();
    private final HttpServer server;
    /** The number the device is in a call with, or null. */
    private volatile String call;

    public RoomSystem(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                respond(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getCall() {
        return call;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (path.startsWith("/api/v1/")) {
            tely(exchange, path.substring("/api/v1/".length()), query);
        } else if (path.startsWith("/rest/new") || path.startsWith("/rest/request/")) {
            icon(exchange, path, body);
        } else if (path.startsWith("/rest/")) {
            realPresence(exchange, path, body);
        } else if (!basicAuthOk(exchange)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"room system\"");
            respond(exchange, 401, "text/plain", "Unauthorized");
        } else if (path.equals("/getxml")) {
            respond(exchange, 200, "text/xml", call == null ? "<Status/>"
                    : "<Status><Call item=\"1\" status=\"Connected\"><RemoteNumber>" + call + "</RemoteNumber></Call></Status>");
        } else if (path.equals("/putxml")) {
            Matcher number = XML_NUMBER.matcher(body);
            if (body.contains("<Dial")) {
                dial("Tandberg", number.find() ? number.group(1) : "");
            } else if (body.contains("DisconnectAll") || body.contains("ConferenceDisconnect")) {
                hangup("Tandberg");
            }
            respond(exchange, 200, "text/xml", "<Command><Result status=\"OK\"/></Command>");
        } else if (path.equals("/systemstatus.xml")) {
            respond(exchange, 200, "application/xml",
                    "<SystemStatus><INACALL><STATE>" + (call == null ? "off" : "on") + "</STATE></INACALL></SystemStatus>");
        } else if (path.equals("/a_manualdial.cgi")) {
            dial("HDX", parseForm(body).get("dialnumber"));
            respond(exchange, 200, "text/html", "<html>OK</html>");
        } else if (path.equals("/a_apicommand.cgi") && "hangup all".equals(parseForm(body).get("apicommand"))) {
            hangup("HDX");
            respond(exchange, 200, "application/xml", "<apicommand><command status=\"success\"/></apicommand>");
        } else {
            respond(exchange, 404, "text/plain", "Not found");
        }
    }

    private void realPresence(HttpExchange exchange, String path, String body) throws IOException {
        if (path.equals("/rest/session")) {
            JsonNode login = JSON.readTree(body);
            if (!username.equals(login.path("user").asText()) || !password.equals(login.path("password").asText())) {
                respond(exchange, 401, "application/json", "{\"success\":false}");
                return;
            }
            String session = newSession();
            exchange.getResponseHeaders().add("Set-Cookie", "session_id=" + session + "; Path=/");
            respond(exchange, 200, "application/json", "{\"success\":true}");
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.startsWith("session_id=") || !sessions.contains(cookie.substring("session_id=".length()))) {
            respond(exchange, 401, "application/json", "{\"success\":false}");
        } else if (path.equals("/rest/conferences") && "GET".equals(exchange.getRequestMethod())) {
            // An idle device has no conferences.
            respond(exchange, 200, "application/json", call == null ? "[]"
                    : "[{\"id\":0,\"connections\":[{\"address\":" + JSON.writeValueAsString(call) + "}]}]");
        } else if (path.equals("/rest/conferences")) {
            dial("RealPresence", parseForm(body).get("address"));
            respond(exchange, 200, "application/json", "{\"success\":true}");
        } else if (path.equals("/rest/conferences/0") && "hangup".equals(parseForm(body).get("action"))) {
            hangup("RealPresence");
            respond(exchange, 200, "application/json", "{\"success\":true}");
        } else {
            respond(exchange, 404, "application/json", "{\"success\":false}");
        }
    }

    private void icon(HttpExchange exchange, String path, String body) throws IOException {
        if (path.equals("/rest/new")) {
            String expected = "LSBasic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
                return;
            }
            respond(exchange, 200, "application/json", "{\"session\":\"" + newSession() + "\"}");
            return;
        }
        String[] parts = path.split("/");
        // /rest/request/SESSION/COMMAND
        if (parts.length != 5 || !sessions.contains(parts[3])) {
            respond(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
        } else if (parts[4].equals("Conf_getNumConnectedCalls")) {
            respond(exchange, 200, "application/json", "{\"total\":" + (call == null ? 0 : 1) + "}");
        } else if (parts[4].equals("Conf_dialCall")) {
            dial("Icon", JSON.readTree(body).path("params").path("number").asText());
            respond(exchange, 200, "application/json", "{}");
        } else if (parts[4].equals("Conf_terminateConferenceCalls")) {
            hangup("Icon");
            respond(exchange, 200, "application/json", "{}");
        } else {
            respond(exchange, 404, "application/json", "{\"error\":\"unknown call\"}");
        }
    }

    private void tely(HttpExchange exchange, String command, Map<String, String> query) throws IOException {
        if (!password.equals(query.get("token"))) {
            respond(exchange, 200, "text/plain", "Authentication failure");
            return;
        }
        JsonNode value = query.containsKey("value") ? JSON.readTree(query.get("value")) : null;
        if (command.equals("callstatus")) {
            respond(exchange, 200, "application/json", "{\"incall\":" + (call != null) + "}");
            return;
        } else if (command.equals("service/sip/call/start/")) {
            dial("Tely", value.path("touri").asText());
        } else if (command.equals("service/bluejeans/call/start/")) {
            dial("Tely", "meeting " + value.path("meetingid").asText() + " passcode " + value.path("passcode").asText());
        } else if (command.equals("service/sip/call/end/")) {
            hangup("Tely");
        } else {
            respond(exchange, 404, "text/plain", "Not found");
            return;
        }
        respond(exchange, 200, "application/json", "{\"status\":\"ok\"}");
    }

    private boolean basicAuthOk(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private synchronized String newSession() {
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        return session;
    }

    private void dial(String protocol, String number) {
        call = number;
        System.out.println(protocol + ": dial " + number);
    }

    private void hangup(String protocol) {
        call = null;
        System.out.println(protocol + ": hangup");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: RoomSystem PORT USERNAME PASSWORD");
            System.exit(2);
        }
        RoomSystem roomSystem = new RoomSystem(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Room system listening on 127.0.0.1:" + roomSystem.getPort());
    }
}
