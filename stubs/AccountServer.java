/*
 * Stand-in for the account and device server that the app POSTs to (MQTTSettings' four URLs). Not the
 * real server: a small working replacement, written from what HttpPostClient sends and what the
 * onHttpPostResponse* methods read. Accounts, sessions and assignments live in memory; the devices come
 * from devices.csv beside this file.
 *
 * Run: java stubs/AccountServer.java PORT stubs/devices.csv
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccountServer {
    static final String ALREADY_EXISTS = "{\"err\":{\"message\":{\"code\":\"0002\",\"message\":\"Already exists.\"}}}";

    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, String> devices = new HashMap<>();
    static final Map<String, String> assigned = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] device = line.split(",");
            if (device.length == 2 && !line.startsWith("#")) {
                devices.put(device[0].trim(), device[1].trim());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AccountServer::handle);
        server.start();
        System.out.println("Account server on port " + args[0] + ", " + devices.size() + " devices");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        String username = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
        String serialNumber = form.getOrDefault("serialNumber", "");
        String pin = form.getOrDefault("pin", "");

        switch (exchange.getRequestURI().getPath()) {
            case "/register":
                if (passwords.containsKey(username)) {
                    answer(exchange, 409, "{\"err\":\"Username taken.\"}");
                } else {
                    passwords.put(username, password);
                    answer(exchange, 200, "{\"username\":\"" + username + "\"}");
                }
                break;
            case "/login":
                if (!password.isEmpty() && password.equals(passwords.get(username))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, username);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                    answer(exchange, 200, "{\"username\":\"" + username + "\"}");
                } else {
                    answer(exchange, 401, "{\"err\":\"Wrong username or password.\"}");
                }
                break;
            case "/device/check":
                if (pin.equals(devices.get(serialNumber))) {
                    answer(exchange, 200, "{\"serialNumber\":\"" + serialNumber + "\",\"pin\":\"" + pin + "\"}");
                } else {
                    answer(exchange, 404, "{\"err\":\"Unknown device.\"}");
                }
                break;
            case "/device/assign":
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                String account = cookie == null ? null : sessions.get(cookie.replaceAll(".*session=([^;]*).*", "$1"));
                if (account == null) {
                    answer(exchange, 401, "{\"err\":\"Not logged in.\"}");
                } else if (!pin.equals(devices.get(serialNumber))) {
                    answer(exchange, 404, "{\"err\":\"Unknown device.\"}");
                } else if (assigned.containsKey(serialNumber)) {
                    answer(exchange, 501, ALREADY_EXISTS);
                } else {
                    assigned.put(serialNumber, account);
                    answer(exchange, 200, "{\"serialNumber\":\"" + serialNumber + "\",\"username\":\"" + account + "\"}");
                }
                break;
            default:
                answer(exchange, 404, "{\"err\":\"Not found.\"}");
        }
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
