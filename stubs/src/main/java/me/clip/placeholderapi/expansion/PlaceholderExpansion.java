// Stand-in for PlaceholderAPI's PlaceholderExpansion, with the registry of expansions and the
// setting of %identifier_params% placeholders in a text.
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist()     { return false; }
    public boolean canRegister() { return true; }

    public boolean register() {
        if (!canRegister()) return false;
        REGISTERED.put(getIdentifier().toLowerCase(), this);
        return true;
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    /** Replaces each placeholder of a registered expansion; one it answers null for stays as it was. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        // PlaceholderAPI offers this method on its PlaceholderAPI class, not on
        // PlaceholderExpansion.
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = REGISTERED.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(result).toString();
    }
}
