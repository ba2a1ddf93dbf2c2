package com.fenretec.inviteme.utils;

import com.google.gson.JsonObject;
import com.fenretec.inviteme.InviteMe;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Sends one JSON POST per mapped event on an async task. Delivery is attempted once, and failures
 * are only logged.
 */
public class WebhookDispatcher {

    private final InviteMe plugin;

    public WebhookDispatcher(InviteMe plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches a webhook asynchronously if the event is mapped to a configured URL.
     *
     * @param event      event key, looked up under {@code webhooks.events}
     * @param playerName affected player's name
     * @param playerUuid UUID of the affected player
     * @param actorName  who performed the action
     * @param actorUuid  UUID of the actor
     * @param reason     optional reason string (null to omit)
     */
    public void dispatch(String event, String playerName, String playerUuid,
                         String actorName, String actorUuid, String reason) {
        // When webhooks are disabled or the event has no mapped URL, nothing is scheduled.
        if (!plugin.getConfig().getBoolean("webhooks.enabled", false)) return;
        String url = plugin.getConfig().getString("webhooks.events." + event, "");
        if (url == null || url.isEmpty()) return;

        // The HTTP work stays off the main thread; all arguments are captured as given.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("event", event);
                payload.addProperty("player", playerName);
                payload.addProperty("player_uuid", playerUuid);
                payload.addProperty("actor", actorName);
                payload.addProperty("actor_uuid", actorUuid);
                // Epoch seconds, not milliseconds.
                payload.addProperty("timestamp", Instant.now().getEpochSecond());
                // A null reason leaves the key out entirely instead of sending JSON null.
                if (reason != null) payload.addProperty("reason", reason);

                // Read at send time and applied separately to connect and to read, 3,000 ms each
                // by default.
                int timeout = plugin.getConfig().getInt("webhooks.timeout-ms", 3000);
                // A malformed URL throws here and is logged by the catch below like any other
                // failure.
                URL target = URI.create(url).toURL();
                HttpURLConnection conn = (HttpURLConnection) target.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setDoOutput(true);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }

                // Any status code ends the attempt; there is no retry, and error codes are not
                // logged.
                int code = conn.getResponseCode();
                // Drain the response body (or the error stream for >= 400) before dropping the connection.
                try (InputStream body = (code >= 400) ? conn.getErrorStream() : conn.getInputStream()) {
                    if (body != null) body.transferTo(OutputStream.nullOutputStream());
                }
                conn.disconnect();
            } catch (Exception e) {
                // Only the exception message is logged, without a stack trace.
                plugin.getLogger().warning("Webhook error (" + event + "): " + e.getMessage());
            }
        });
    }
}
