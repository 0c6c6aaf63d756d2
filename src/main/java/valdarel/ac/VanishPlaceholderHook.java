/*
 * Answers PlaceholderAPI requests under the acvanish prefix by checking the isVanished metadata on
 * players. onRequest sends online players, or a null player, to onPlaceholderRequest; for other
 * offline players it answers only was_vanished. Both counts scan every online player on each
 * request.
 */
package valdarel.ac;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class VanishPlaceholderHook extends PlaceholderExpansion {

    private final Ac plugin;

    public VanishPlaceholderHook(Ac plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "acvanish"; }
    @Override public String getAuthor()     { return plugin.getDescription().getAuthors().toString(); }
    @Override public String getVersion()    { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist()      { return true; }
    @Override public boolean canRegister()  { return true; }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // Null player yields an empty string, not null, so the placeholder is still replaced;
        // the two counts need no player.
        if (player == null && !identifier.equals("vanished_count") && !identifier.equals("real_online")) return "";

        // %acvanish_is_vanished%
        if (identifier.equals("is_vanished"))
            return player.hasMetadata("isVanished") ? "true" : "false";

        // %acvanish_vanish_mode%
        if (identifier.equals("vanish_mode")) {
            if (!player.hasMetadata("isVanished")) return "none";
            // A vanished player who also carries vanished-from-placeholders reports full,
            // otherwise partial.
            return player.hasMetadata("vanished-from-placeholders") ? "full" : "partial";
        }

        // %acvanish_vanished_count%
        if (identifier.equals("vanished_count")) {
            int count = 0;
            for (Player p : Bukkit.getOnlinePlayers())
                if (p.hasMetadata("isVanished")) count++;
            return String.valueOf(count);
        }

        // %acvanish_real_online%
        if (identifier.equals("real_online")) {
            // This complements vanished_count, so 10 online with 3 vanished gives 3 and 7.
            int count = 0;
            for (Player p : Bukkit.getOnlinePlayers())
                if (!p.hasMetadata("isVanished")) count++;
            return String.valueOf(count);
        }

        // Null tells PlaceholderAPI the identifier is unknown, leaving the placeholder text
        // unreplaced.
        return null;
    }

    // OfflinePlayer-версия нужна для PlaceholderAPI
    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // A null player still resolves the two counts; other identifiers return an empty string.
        if (player == null) return onPlaceholderRequest(null, identifier);
        if (player.isOnline()) return onPlaceholderRequest(player.getPlayer(), identifier);
        // Offline players are not checked here, so was_vanished gets a fixed answer and other
        // identifiers get null.
        if (identifier.equals("was_vanished")) return "unknown";
        return null;
    }
}
