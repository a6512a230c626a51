package com.lanlerel.tpaplugin.commands;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.models.RequestType;
import com.lanlerel.tpaplugin.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /tpa and /tpahere: starts a request of the given type, to a player here or on another server,
 * shown first in the sender's confirm menu.
 */
public class TpaCommand implements CommandExecutor, TabCompleter {

    private final TPAPlugin plugin;
    private final RequestType type;

    public TpaCommand(TPAPlugin plugin, RequestType type) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;
        if (args.length < 1) return false;

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            // A player on another server, as Redis last saw them; the blacklist and the rest are
            // checked when the request is sent.
            String server = plugin.getRedisManager() != null ? plugin.getRedisManager().getPlayerServer(args[0]) : null;
            if (server == null) {
                MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("player-not-found"));
                return true;
            }
            plugin.getRequestManager().setPendingConfirmCrossServer(player, args[0], server, type);
            plugin.getGUIManager().openTpaConfirmMenu(player);
            return true;
        }
        if (target.equals(player)) {
            MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("cannot-tpa-yourself"));
            return true;
        }

        boolean enabled = type == RequestType.TPA
                ? plugin.getPlayerDataManager().isTpaEnabled(target)
                : plugin.getPlayerDataManager().isTpaHereEnabled(target);
        if (!enabled) {
            String key = type == RequestType.TPA ? "tpa-disabled" : "tpahere-disabled";
            MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage(key)
                    .replace("{player}", target.getName()));
            return true;
        }

        // The confirm menu sends the request on Confirm, or at once when the sender turned it off.
        plugin.getRequestManager().setPendingConfirmLocal(player, target, type);
        plugin.getGUIManager().openTpaConfirmMenu(player);
        return true;
    }

    /** Names of players here and on the other servers that start with what is typed. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> names = new ArrayList<>();
        if (args.length != 1) return names;
        for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
        if (plugin.getRedisManager() != null) names.addAll(plugin.getRedisManager().getRemotePlayerNames());
        names.removeIf(name -> !name.toLowerCase().startsWith(args[0].toLowerCase()));
        return names;
    }
}
