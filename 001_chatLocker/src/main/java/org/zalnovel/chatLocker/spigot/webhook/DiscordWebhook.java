package org.zalnovel.chatLocker.spigot.webhook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import com.google.gson.Gson;

/**
 * Posts embeds to a Discord webhook. Used by both the Paper and the BungeeCord side, so it uses neither
 * scheduler: the post runs off the caller's thread, and a failure is only logged.
 */
public class DiscordWebhook {

    private static final Logger LOGGER = Logger.getLogger("ChatLocker");
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String url;

    public DiscordWebhook(String url) {
        this.url = url;
    }

    /**
     * Sends {"embeds":[embed]}. Discord answers 204 on success.
     */
    public void sendEmbed(EmbedObject embed) {
        String json = new Gson().toJson(Map.of("embeds", List.of(embed)));
        CompletableFuture.supplyAsync(() -> HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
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
