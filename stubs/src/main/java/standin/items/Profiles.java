/* Stand-in for Paper's profile lookup: creates PlayerProfiles (for Bukkit.createProfile) and resolves them by
   offline-mode rules instead of Mojang's profile service. No network. */
package standin.items;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates player profiles. A valid name (3–16 of A–Z a–z 0–9 _) resolves to its offline-mode UUID,
 * {@code UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8))}; any other name does not resolve.
 */
public final class Profiles {

    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private Profiles() {}

    /** A new profile with this id and name (either may be null). */
    public static @NotNull PlayerProfile create(@Nullable UUID id, @Nullable String name) {
        return new OfflineProfile(id, name);
    }

    // ── Implementation ──

    private static final class OfflineProfile implements PlayerProfile {

        private UUID id;
        private final String name;
        private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

        OfflineProfile(UUID id, String name) {
            this.id   = id;
            this.name = name;
        }

        @Override public UUID getId()     { return id; }
        @Override public String getName() { return name; }

        @Override
        public synchronized void setProperty(@NotNull ProfileProperty property) {
            properties.put(property.getName(), property);
        }

        @Override
        public synchronized boolean complete() {
            if (name == null || !VALID_NAME.matcher(name).matches()) return false;
            if (id == null) {
                id = Server.offlineUuid(name);
            }
            // A resolved lookup lands in the server's user cache, as on Paper.
            if (Bukkit.getServer() != null) Bukkit.getServer().rememberPlayer(id, name);
            return true;
        }

        @Override
        public @NotNull CompletableFuture<PlayerProfile> update() {
            OfflineProfile copy;
            synchronized (this) {
                copy = new OfflineProfile(id, name);
                copy.properties.putAll(properties);
            }
            copy.complete();
            return CompletableFuture.completedFuture(copy);
        }
    }
}
