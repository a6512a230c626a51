/*
 * Handles /tpacancel: the sender names a player on this server, and the pair is handed to
 * RequestManager.cancelRequest. Console senders are refused, and a name with no online player gets
 * the player-not-found message.
 */
package com.lanlerel.tpaplugin.commands;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.utils.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /tpacancel: the sender withdraws their request to the named player.
 */
public class TpaCancelCommand implements CommandExecutor {

    private final TPAPlugin plugin;

    public TpaCancelCommand(TPAPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;
        // Returning false with no name makes Bukkit show the command's usage text.
        if (args.length < 1) return false;

        // Exact match on this server only, so a player on another server cannot be named here and
        // gets player-not-found.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("player-not-found"));
            return true;
        }
        plugin.getRequestManager().cancelRequest(player, target);
        return true;
    }
}
