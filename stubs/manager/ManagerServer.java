// Stand-in for the weldedor management server, to try the agent here: one file on the JDK's HTTP server.
// Run: java stubs/manager/ManagerServer.java <port> <apiKey> <tokenSeconds>
// Login checks the apiKey and issues a token; the two report endpoints check the token and the apiKey header,
// print the report, and hand a new token on (apiAccessStatus: REFRESHED) once a token is older than tokenSeconds.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ManagerServer {

    private static final Map<String, Long> issuedAt = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String apiKey = args[1];
        long tokenMillis = Long.parseLong(args[2]) * 1000;
        Pattern keyInBody = Pattern.compile("\"apiKey\"\\s*:\\s*\"" + Pattern.quote(apiKey) + "\"");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/auth/api", exchange -> {
            String body = read(exchange);
            String answer = keyInBody.matcher(body).find()
                    ? "{\"accessStatus\":\"SUCCESS\",\"token\":\"" + newToken() + "\"}"
                    : "{\"accessStatus\":\"DENIED\"}";
            System.out.println("login " + body + " -> " + answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, answer);
        });
        HttpHandler report = exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange);
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            Long issued = issuedAt.get(token);
            if (issued == null || !apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
                System.out.println("401 " + path + " token " + token);
                send(exchange, 401, "");
                return;
            }
            String note = "";
            if (System.currentTimeMillis() - issued >= tokenMillis) {
                String refreshed = newToken();
                exchange.getResponseHeaders().set("apiAccessStatus", "REFRESHED");
                exchange.getResponseHeaders().set("apiToken", refreshed);
                note = " (refreshed to " + refreshed + ")";
            }
            System.out.println(path + " token " + token + note + " " + body);
            send(exchange, 200, "");
        };
        server.createContext("/api/v1/saga/sagaInfo", report);
        server.createContext("/api/v1/event/message", report);
        server.start();
        System.out.println("manager stand-in on http://127.0.0.1:" + port);
    }

    private static String newToken() {
        String token = "token-" + (issuedAt.size() + 1);
        issuedAt.put(token, System.currentTimeMillis());
        return token;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
