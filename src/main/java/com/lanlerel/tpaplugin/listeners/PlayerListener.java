package com.lanlerel.tpaplugin.listeners;

import com.lanlerel.tpaplugin.TPAPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Clears a leaving player's requests and saves their settings, and cancels a countdown when the
 * player takes damage.
 */
public class PlayerListener implements Listener {

    private final TPAPlugin plugin;

    public PlayerListener(TPAPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getRequestManager().cleanupPlayer(player);
        plugin.getPlayerDataManager().unloadPlayerData(player);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (plugin.getConfigManager().isCancelOnDamage() && plugin.getRequestManager().isTeleporting(player)) {
            plugin.getRequestManager().cancelTeleport(player, "teleport-cancelled-damage");
        }
    }
}
