package com.fenretec.inviteme;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bundled German and Spanish messages, and the merge of new keys into a user's locale file. */
class LocalesTest extends ServerTest {

    /**
     * Only lowercase letters and underscores inside braces count as a placeholder; a brace pair
     * holding anything else is plain text to this check.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[a-z_]+}");

    @Test
    void germanAndSpanishHaveEveryEnglishKeyWithTheSamePlaceholders() throws Exception {
        Map<String, String> english = bundled("en");
        for (String language : new String[] {"de", "es"}) {
            Map<String, String> translated = bundled(language);
            for (Map.Entry<String, String> entry : english.entrySet()) {
                String key = entry.getKey();
                assertTrue(translated.containsKey(key), language + ".yml lacks " + key);
                // Placeholders are compared as sets, so a translation may reorder or repeat them
                // but may not drop or rename one.
                assertEquals(placeholders(entry.getValue()), placeholders(translated.get(key)), language + ".yml: " + key);
            }
            // The loop above only catches keys the translation lacks; this equality also catches
            // keys that only the translation has.
            assertEquals(english.keySet(), translated.keySet(), language + ".yml has keys en.yml lacks");
        }
    }

    @Test
    void aUserLocaleMissingKeysIsMergedKeptBackedUpAndReported() throws Exception {
        File locale = dir.resolve("plugins/InviteMe/locales/de.yml").toFile();
        locale.getParentFile().mkdirs();
        String old = "general:\n  no_permission: \"&cNö.\"\ninvite:\n  self: \"&cDas geht nicht.\"\n";
        Files.writeString(locale.toPath(), old);

        start("language", "de");
        // The user's file holds two of the bundled keys, so the report must count all the rest: a
        // bundled file of 40 keys gives 38.
        int added = bundled("de").size() - 2;
        String out = output();
        assertTrue(out.contains("Fehlende Einträge zu de.yml hinzugefügt: " + added), out);
        assertTrue(out.contains("Speicher: SQLite"), out);
        assertFalse(out.contains("Bundled language file not found"), out);
        // The backup holds the user's file exactly as it was before the merge.
        assertEquals(old, Files.readString(new File(locale.getParentFile(), "de.yml.bak").toPath()));
        Map<String, String> merged = flatten(new Yaml().load(Files.readString(locale.toPath())));
        // Every bundled key is present after the merge and no extra key is kept; the two below
        // show the user's own texts win over the bundled ones.
        assertEquals(bundled("de").keySet(), merged.keySet());
        assertEquals("&cNö.", merged.get("general.no_permission"));
        assertEquals("&cDas geht nicht.", merged.get("invite.self"));
    }

    private static Set<String> placeholders(String message) {
        return PLACEHOLDER.matcher(message).results().map(m -> m.group()).collect(Collectors.toSet());
    }

    private static Map<String, String> bundled(String language) throws Exception {
        try (InputStream in = LocalesTest.class.getClassLoader().getResourceAsStream("locales/" + language + ".yml")) {
            // Fails with the resource name before any parsing is tried.
            assertTrue(in != null, "locales/" + language + ".yml is not bundled");
            return flatten(new Yaml().load(in));
        }
    }

    /** Nested keys joined with dots, as utils/Messages reads them. */
    private static Map<String, String> flatten(Map<?, ?> yaml) {
        // Sorted keys make a failed key-set comparison list keys in a stable order.
        Map<String, String> flat = new TreeMap<>();
        flatten("", yaml, flat);
        return flat;
    }

    private static void flatten(String prefix, Map<?, ?> source, Map<String, String> target) {
        source.forEach((key, value) -> {
            // Top-level keys get no prefix, so "general" then "no_permission" becomes
            // "general.no_permission".
            String path = prefix.isEmpty() ? String.valueOf(key) : prefix + "." + key;
            if (value instanceof Map<?, ?> nested) {
                flatten(path, nested, target);
            } else {
                // Any non-map value, list or number included, is kept as its String.valueOf text;
                // a null value becomes "null".
                target.put(path, String.valueOf(value));
            }
        });
    }
}
