package com.lanlerel.tpaplugin.commands;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.managers.RequestManager;
import com.lanlerel.tpaplugin.models.RequestType;
import com.lanlerel.tpaplugin.models.TPARequest;
import com.lanlerel.tpaplugin.utils.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /tpaaccept (accept true) and /tpadeny (accept false), which the chat buttons run with the
 * requester's name. Without a name, /tpaaccept opens the request menus and /tpadeny denies the
 * newest request.
 */
public class TpaRespondCommand implements CommandExecutor {

    private final TPAPlugin plugin;
    private final boolean accept;

    public TpaRespondCommand(TPAPlugin plugin, boolean accept) {
        this.plugin = plugin;
        this.accept = accept;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;
        RequestManager requests = plugin.getRequestManager();

        TPARequest request;
        if (args.length == 0) {
            request = requests.getLatestRequest(player);
            if (request != null && accept) {
                // One request gets its own menu; several get the pending list.
                if (requests.getReceivedRequests(player).size() > 1) {
                    plugin.getGUIManager().openTPAAcceptGUI(player);
                } else if (request.getType() == RequestType.TPA) {
                    plugin.getGUIManager().openTPAGUI(player, request);
                } else {
                    plugin.getGUIManager().openTPAHereGUI(player, request);
                }
                return true;
            }
        } else {
            Player requester = Bukkit.getPlayerExact(args[0]);
            request = requester != null ? requests.getRequestFromPlayer(player, requester) : null;
        }

        if (request == null) {
            MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("no-pending-requests"));
        } else if (accept) {
            requests.acceptRequest(player, request);
        } else {
            requests.denyRequest(player, request);
        }
        return true;
    }
}
