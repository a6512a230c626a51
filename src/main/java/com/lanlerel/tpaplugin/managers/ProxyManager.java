package com.lanlerel.tpaplugin.managers;

import com.lanlerel.tpaplugin.TPAPlugin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.entity.Player;

/**
 * Moves players between servers through a BungeeCord-style proxy, over its plug-in channel.
 */
public class ProxyManager {

    private static final String CHANNEL = "BungeeCord";

    private final TPAPlugin plugin;

    public ProxyManager(TPAPlugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
    }

    /** Asks the proxy to connect the player to the named server. */
    public void sendPlayerToServer(Player player, String server) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("Connect");
            out.writeUTF(server);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write the proxy message: " + e.getMessage());
            return;
        }
        player.sendPluginMessage(plugin, CHANNEL, bytes.toByteArray());
    }
}
