/*
 * Reacts to player joins, quits and damage. On join and quit it keeps this server's presence in
 * Redis up to date, but only while Redis is connected. A player who arrives with a pending
 * cross-server teleport is placed at the stored spot with the normal teleport. A leaving player's
 * requests are cleared and their settings unloaded. Damage cancels a running teleport when the
 * config allows it.
 */
package com.lanlerel.tpaplugin.listeners;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.managers.RequestManager;
import com.lanlerel.tpaplugin.redis.RedisManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps the player's presence in Redis, puts a player arriving from another server at the spot
 * their accepted request stored, clears a leaving player's requests and saves their settings, and
 * cancels a countdown when the player takes damage.
 */
public class PlayerListener implements Listener {

    private final TPAPlugin plugin;

    public PlayerListener(TPAPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        RedisManager redis = plugin.getRedisManager();
        // Skipped when Redis is off or its connection is down, so a standalone server does nothing
        // here.
        if (redis != null && redis.isConnected()) {
            redis.addPlayer(player.getName());
            // The flying flag is true when the player is gliding or not standing on the ground.
            redis.publishPlayerInfo(player.getName(), player.getWorld().getName(), player.isGliding() || !player.isOnGround());
            // Messages are pipe-separated with the sending server last, for example
            // PLAYER_JOIN|Steve|lobby.
            redis.publish("PLAYER_JOIN|" + player.getName() + "|" + redis.getServerName());
        }

        // When a pending teleport exists, the spot comes from the fields stored with it, not the
        // player's current location, and is passed to performTeleport along with the other
        // player's name.
        RequestManager.PendingCrossTeleport pending =
                plugin.getRequestManager().consumePendingCrossTeleport(player.getName());
        if (pending != null) {
            Location destination = new Location(Bukkit.getWorld(pending.targetWorld),
                    pending.x, pending.y, pending.z, pending.yaw, pending.pitch);
            plugin.getRequestManager().performTeleport(player, destination, pending.otherPlayerName);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Local cleanup runs whether or not Redis is connected.
        plugin.getRequestManager().cleanupPlayer(player);
        plugin.getPlayerDataManager().unloadPlayerData(player);

        RedisManager redis = plugin.getRedisManager();
        if (redis != null && redis.isConnected()) {
            redis.removePlayer(player.getName());
            redis.removePlayerInfo(player.getName());
            redis.publish("PLAYER_QUIT|" + player.getName() + "|" + redis.getServerName());
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Only a teleport in progress is cancelled, and only when cancel-on-damage is set; the
        // damage event itself is left alone.
        if (!(event.getEntity() instanceof Player player)) return;
        if (plugin.getConfigManager().isCancelOnDamage() && plugin.getRequestManager().isTeleporting(player)) {
            plugin.getRequestManager().cancelTeleport(player, "teleport-cancelled-damage");
        }
    }
}
