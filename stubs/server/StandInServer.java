/*
 * Stand-in for the app's server, which can't be had here. It serves the three paths that
 * EmlurbService calls, on 127.0.0.1, from the users and the newest version in
 * stand-in-data.properties; it keeps the discards it accepts in memory.
 *
 * Start: java -cp <gson jar> stubs/server/StandInServer.java [port] [data file]
 * (see the README), then run the app with -Demlurb.server.url=http://127.0.0.1:<port>.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    public static final Path DATA_FILE = Paths.get("stubs", "server", "stand-in-data.properties");

    private static final String[] DISCARD_FIELDS = {"registrationNumber", "ticketNumber", "weight",
            "dateEvent", "latitude", "longitude", "internalSerialNumber", "ticketImage"};

    private final Properties data = new Properties();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<Long, JsonObject> discards = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StandInServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.ISO_8859_1)) {
            data.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service/login", this::login);
        server.createContext("/service/version/validate/", this::validateVersion);
        server.createContext("/service/bucket/confirm_discard", this::confirmDiscard);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The accepted discard with this ticket number, as the app sent it, or null. */
    public JsonObject discard(long ticketNumber) {
        return discards.get(ticketNumber);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String username = query.getOrDefault("username", "");
        String password = data.getProperty("user." + username + ".password");
        if (password == null || !password.equals(query.get("password"))) {
            answer(exchange, 401, "Usu\u00e1rio ou senha inv\u00e1lidos");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);

        JsonObject user = new JsonObject();
        user.addProperty("userName", data.getProperty("user." + username + ".name"));
        user.addProperty("email", data.getProperty("user." + username + ".email"));
        user.addProperty("perfil", data.getProperty("user." + username + ".profile"));
        user.addProperty("accessType", data.getProperty("user." + username + ".accessType"));
        user.addProperty("companyName", data.getProperty("user." + username + ".companyName"));
        user.addProperty("token", token);
        send(exchange, 200, "application/json; charset=UTF-8", user.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void validateVersion(HttpExchange exchange) throws IOException {
        int newest = Integer.parseInt(data.getProperty("version.code"));
        int version;
        try {
            version = Integer.parseInt(query(exchange).get("intVersion"));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "intVersion inv\u00e1lido");
            return;
        }
        answer(exchange, 200, version < newest ? data.getProperty("version.url") : "");
    }

    private void confirmDiscard(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            answer(exchange, 401, "Acesso n\u00e3o autorizado");
            return;
        }
        JsonObject discard;
        try (InputStream body = exchange.getRequestBody()) {
            JsonElement json = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            discard = json.getAsJsonObject();
        } catch (RuntimeException e) {
            answer(exchange, 400, "Corpo da requisi\u00e7\u00e3o inv\u00e1lido");
            return;
        }
        for (String field : DISCARD_FIELDS) {
            if (!discard.has(field) || discard.get(field).isJsonNull()) {
                answer(exchange, 400, "Campo obrigat\u00f3rio ausente: " + field);
                return;
            }
        }
        long ticketNumber = discard.get("ticketNumber").getAsLong();
        if (discards.putIfAbsent(ticketNumber, discard) != null) {
            answer(exchange, 409, "Ticket " + ticketNumber + " j\u00e1 registrado");
            return;
        }
        answer(exchange, 200, "");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** Plain text in ISO-8859-1, the charset in which the app reads error bodies. */
    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=ISO-8859-1", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path dataFile = args.length > 1 ? Paths.get(args[1]) : DATA_FILE;
        new StandInServer(port, dataFile);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + port);
    }
}
