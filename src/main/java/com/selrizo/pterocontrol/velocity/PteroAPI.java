/*
 * Calls a Pterodactyl panel's client API with a bearer key. getServers lists the panel's servers
 * as a map from lowercased name to identifier. powerAction and runCommand post a signal or console
 * command to one server by that identifier. Every request goes through send, and post reduces the
 * answer to a success flag.
 */
package com.selrizo.pterocontrol.velocity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

/** Client of a Pterodactyl panel's client API. */
public class PteroAPI {

    private final HttpClient http = HttpClient.newHttpClient();
    private final String url;
    private final String key;

    public PteroAPI(String url, String key) {
        this.url = url;
        this.key = key;
    }

    private HttpResponse<String> send(String path, JsonObject body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
                .header("Authorization", "Bearer " + key)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json");
        if (body != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public Map<String, String> getServers() throws Exception {
        HttpResponse<String> response = send("api/client", null);
        // Any status other than 200 becomes an IllegalStateException carrying the status and body.
        // A wrong key, for example, gives 401.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Panel answered " + response.statusCode() + ": " + response.body());
        }
        Map<String, String> servers = new HashMap<>();
        for (JsonElement server : JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("data")) {
            JsonObject attributes = server.getAsJsonObject().getAsJsonObject("attributes");
            // Keys are lowercased names, so lookups must lowercase too. If two names differ only
            // in case, the later server's identifier wins.
            servers.put(attributes.get("name").getAsString().toLowerCase(), attributes.get("identifier").getAsString());
        }
        return servers;
    }

    public boolean powerAction(String id, String action) {
        return post("api/client/servers/" + id + "/power", "signal", action);
    }

    public boolean runCommand(String id, String command) {
        return post("api/client/servers/" + id + "/command", "command", command);
    }

    private boolean post(String path, String field, String value) {
        JsonObject body = new JsonObject();
        body.addProperty(field, value);
        try {
            // Integer division groups the status by its first digit: 204 gives 2 and succeeds,
            // while 422 gives 4 and fails. A thrown exception also gives false.
            return send(path, body).statusCode() / 100 == 2;
        } catch (Exception ex) {
            return false;
        }
    }
}
