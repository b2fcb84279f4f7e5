/*
 * Sends plain text messages to a Discord webhook URL under a fixed username: sendMessage builds
 * the JSON body on the caller's thread, then building and sending the request run asynchronously,
 * and the outcome is only checked for logging. Nothing is returned, so callers never learn whether
 * a post arrived.
 */
package org.zalnovel.chatLocker;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import com.google.gson.JsonObject;

/**
 * Posts messages to a Discord webhook under the given username. The post runs off the caller's thread,
 * and a failure is only logged.
 */
public class DiscordWebhook {

    private static final Logger LOGGER = Logger.getLogger("ChatLocker");
    /**
     * One client shared by all instances; sendAsync lets posts overlap without blocking a server
     * thread.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String url;
    private final String username;

    public DiscordWebhook(String url, String username) {
        this.url = url;
        this.username = username;
    }

    /**
     * Sends {"username", "content"}. Discord answers 204 on success.
     */
    public void sendMessage(String content) {
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("content", content);
        // URI.create runs inside supplyAsync, so a malformed URL fails the future and is logged
        // below instead of throwing to the caller.
        CompletableFuture.supplyAsync(() -> HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                        .build())
                .thenCompose(request -> CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()))
                .whenComplete((response, error) -> {
                    if (error != null) {
                        LOGGER.warning("Discord webhook failed: " + error);
                    } else if (response.statusCode() >= 300) {
                        LOGGER.warning("Discord webhook answered HTTP " + response.statusCode() + ": " + response.body());
                    }
                });
    }
}
