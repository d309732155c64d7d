/*
 * Stand-in for the CAS server (CAS 3.0): login (any user name; other parameters are its attributes),
 * p3/serviceValidate, and logout with the single sign-out to each service of that sign-in (CASTGC).
 * Its main also starts the MongoDB stand-in, both as the example's application.properties says.
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasServerStub {

    /** Unused service tickets: ticket to the sign-in's parameters (service, username, attributes). */
    private final Map<String, Map<String, String>> tickets = new HashMap<>();
    /** Sign-ins by CASTGC cookie: their tickets, each to its service. */
    private final Map<String, Map<String, String>> signIns = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("example/webapp/WEB-INF/classes/application.properties")) {
            settings.load(in);
        }
        MongoServerStub.start(settings.getProperty("spring.data.mongodb.username"),
            settings.getProperty("spring.data.mongodb.password"), Integer.parseInt(settings.getProperty("spring.data.mongodb.port")));
        URL prefix = new URL(settings.getProperty("y9.feature.sso.casServerUrlPrefix"));
        CasServerStub cas = new CasServerStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), prefix.getPort()), 0);
        server.createContext(prefix.getPath() + "/login", cas::login);
        server.createContext(prefix.getPath() + "/p3/serviceValidate", cas::validate);
        server.createContext(prefix.getPath() + "/logout", cas::logout);
        server.start();
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange);
        String service = params.get("service");
        params.remove("systemName");
        if (!params.containsKey("username")) {
            send(exchange, 200, "<form>Sign in as <input name=\"username\">"
                + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\"></form>");
            return;
        }
        String ticket = "ST-" + UUID.randomUUID();
        // Every other query parameter becomes an attribute of the user, whereas real CAS takes
        // attributes from its own user store and not from the login request.
        tickets.put(ticket, params);
        String signIn = cookie(exchange);
        if (signIn == null) {
            signIn = "TGT-" + UUID.randomUUID();
            exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=" + signIn + "; Path=/; HttpOnly");
        }
        signIns.computeIfAbsent(signIn, k -> new LinkedHashMap<>()).put(ticket, service);
        exchange.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        send(exchange, 302, "");
    }

    private void validate(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange);
        // Tickets here never expire and stay until they are validated, whereas real CAS service
        // tickets also lapse after a short time.
        Map<String, String> issued = tickets.remove(params.get("ticket"));
        StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">");
        if (issued == null || !issued.remove("service").equals(params.get("service"))) {
            xml.append("<cas:authenticationFailure code=\"INVALID_TICKET\">").append(escape(params.get("ticket")))
                .append("</cas:authenticationFailure>");
        } else {
            xml.append("<cas:authenticationSuccess><cas:user>").append(escape(issued.remove("username"))).append("</cas:user><cas:attributes>");
            for (Map.Entry<String, String> attribute : issued.entrySet()) {
                xml.append("<cas:").append(attribute.getKey()).append('>').append(escape(attribute.getValue()))
                    .append("</cas:").append(attribute.getKey()).append('>');
            }
            xml.append("</cas:attributes></cas:authenticationSuccess>");
        }
        send(exchange, 200, xml.append("</cas:serviceResponse>").toString());
    }

    private void logout(HttpExchange exchange) throws IOException {
        String signIn = cookie(exchange);
        Map<String, String> signedIn = signIns.getOrDefault(signIn, new HashMap<>());
        signIns.remove(signIn);
        for (Map.Entry<String, String> ticket : signedIn.entrySet()) {
            String logoutRequest = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-"
                + UUID.randomUUID() + "\" Version=\"2.0\"><samlp:SessionIndex>" + ticket.getKey() + "</samlp:SessionIndex></samlp:LogoutRequest>";
            try {
                HttpURLConnection post = (HttpURLConnection) new URL(ticket.getValue()).openConnection();
                post.setDoOutput(true);
                post.setInstanceFollowRedirects(false);
                try (OutputStream out = post.getOutputStream()) {
                    out.write(("logoutRequest=" + URLEncoder.encode(logoutRequest, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                }
                post.getResponseCode();
            } catch (IOException e) {
                System.err.println("single sign-out of " + ticket.getValue() + " failed: " + e);
            }
        }
        exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=; Path=/; Max-Age=0");
        send(exchange, 200, "Signed out.");
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String cookie(HttpExchange exchange) {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        int at = header.indexOf("CASTGC=");
        return at < 0 ? null : header.substring(at + 7).split(";")[0];
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
