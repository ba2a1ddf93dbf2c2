/* Stand-in for Bukkit's org.bukkit.event.player.AsyncPlayerPreLoginEvent: fired off the main thread by the stand-in server's `join`, which waits for it. */
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

/** A player is about to log in; a listener may refuse the login with a kick message. */
public class AsyncPlayerPreLoginEvent extends Event {

    /** The outcome of the login attempt. */
    public enum Result {
        ALLOWED, KICK_WHITELIST
    }

    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /** The UUID of the player logging in. */
    public UUID getUniqueId() {
        return uniqueId;
    }

    /** Refuses the login with {@code result} and shows {@code message} to the player. */
    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    /** The current outcome ({@link Result#ALLOWED} unless a listener disallowed the login). */
    public Result getLoginResult() {
        return result;
    }

    /** The message shown to a refused player. */
    public Component kickMessage() {
        return kickMessage;
    }
}
