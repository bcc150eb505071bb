// Stand-in for a Pterodactyl panel's client API on 127.0.0.1: prints each power signal and command it receives.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInPanel {

    /** "Name: signal" or "Name: command", as received. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    /** Arguments: port, API key, server names. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Arrays.asList(args).subList(2, args.length));
    }

    public static HttpServer start(int port, String key, List<String> names) throws IOException {
        Map<String, String> servers = new HashMap<>();
        names.forEach(name -> servers.put(String.format("%08x", name.hashCode()), name));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Any HTTP method is accepted, and all servers come in one response without pagination
        // metadata. The Pterodactyl panel instead takes power and command only by POST and pages
        // its server list.
        http.createContext("/api/client", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            int status = 204;
            String answer = "{}";
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.length == 3) {
                status = 200;
                answer = new Gson().toJson(Map.of("data", servers.entrySet().stream().map(server -> Map.of(
                        "attributes", Map.of("identifier", server.getKey(), "name", server.getValue()))).toList()));
            } else if (path.length != 6 || !servers.containsKey(path[4]) || !path[5].matches("power|command")) {
                status = 404;
            } else {
                JsonObject request = new Gson().fromJson(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                String value = request.get(path[5].equals("power") ? "signal" : "command").getAsString();
                if (path[5].equals("power") && !value.matches("start|stop|restart|kill")) {
                    status = 422;
                } else {
                    received.add(servers.get(path[4]) + ": " + value);
                    System.out.println(received.get(received.size() - 1));
                }
            }
            byte[] body = status == 204 ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }
}
