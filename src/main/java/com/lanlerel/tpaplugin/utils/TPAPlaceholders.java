/*
 * PlaceholderAPI expansion registered under the identifier "tpa" that answers per-player
 * placeholders. It reports ON/OFF for the four PlayerDataManager toggles, the number of received
 * requests from RequestManager, and a confirm-menu flag read from the player's persistent data
 * container. Because persist() returns true, PlaceholderAPI keeps the expansion registered across
 * its reloads.
 */
package com.lanlerel.tpaplugin.utils;

import com.lanlerel.tpaplugin.TPAPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

public class TPAPlaceholders extends PlaceholderExpansion {

    private final TPAPlugin plugin;
    private final NamespacedKey confirmKey;

    public TPAPlaceholders(TPAPlugin plugin) {
        this.plugin = plugin;
        // The key is namespaced to this plugin. The confirmmenustatus case reads the byte stored
        // under it.
        this.confirmKey = new NamespacedKey(plugin, "tpa_confirm_menu");
    }

    @Override @NotNull public String getIdentifier() { return "tpa"; }
    @Override @NotNull public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }
    @Override @NotNull public String getVersion() { return plugin.getDescription().getVersion(); }
    @Override public boolean persist() { return true; }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        // Without a player there is nothing per-player to report, so an empty string is returned.
        if (player == null) return "";

        // Lowercasing makes identifiers case-insensitive, so %tpa_TpaStatus% matches too.
        switch (identifier.toLowerCase()) {
            case "tpastatus":
                return plugin.getPlayerDataManager().isTpaEnabled(player) ? "ON" : "OFF";

            case "tpaherestatus":
                return plugin.getPlayerDataManager().isTpaHereEnabled(player) ? "ON" : "OFF";

            case "tpautostatus":
                return plugin.getPlayerDataManager().hasAutoAcceptTpa(player) ? "ON" : "OFF";

            case "tpahereautostatus":
                return plugin.getPlayerDataManager().hasAutoAcceptTpaHere(player) ? "ON" : "OFF";

            case "pendingrequests":
                return String.valueOf(
                        plugin.getRequestManager().getReceivedRequests(player).size());

            case "confirmmenustatus": {
                // When no byte is stored, the GUIManager default becomes 1 or 0. A stored value
                // other than 1 reads as OFF.
                byte stored = player.getPersistentDataContainer()
                        .getOrDefault(confirmKey, PersistentDataType.BYTE,
                                plugin.getGUIManager().isConfirmMenuEnabledByDefault()
                                        ? (byte) 1 : (byte) 0);
                return stored == 1 ? "ON" : "OFF";
            }

            default:
                // Returning null tells PlaceholderAPI that the identifier is unknown, so the
                // placeholder text is left unreplaced.
                return null;
        }
    }
}
