/*
 * Handles /tpaaccept and /tpadeny. It resolves which request the player means: a local TPARequest,
 * or a cross-server request identified by the sender's name in crossSender. It then hands that
 * request to the matching accept or deny method of RequestManager. When /tpaaccept has no name and
 * requests are pending, it opens a menu instead of answering.
 */
package com.lanlerel.tpaplugin.commands;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.managers.RequestManager;
import com.lanlerel.tpaplugin.models.RequestType;
import com.lanlerel.tpaplugin.models.TPARequest;
import com.lanlerel.tpaplugin.utils.MessageUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /tpaaccept (accept true) and /tpadeny (accept false), which the chat buttons run with the
 * requester's name, here or on another server. Without a name, /tpaaccept opens the request menus
 * and /tpadeny denies the newest request.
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
        // When non-null, this names a cross-server request sender and takes priority over request
        // in the final dispatch.
        String crossSender = null;
        if (args.length == 0) {
            request = requests.getLatestRequest(player);
            List<RequestManager.CrossServerRequest> cross = requests.getCrossServerRequests(player);
            // Local and cross-server requests are counted together; for example, one local TPAHERE
            // and no cross-server requests gives a count of 1 and opens the TPAHERE single menu,
            // while one of each gives 2 and opens the pending list.
            int count = requests.getReceivedRequests(player).size() + cross.size();
            if (accept && count > 0) {
                // One request gets its own menu; several get the pending list.
                if (count > 1) {
                    plugin.getGUIManager().openTPAAcceptGUI(player);
                } else if (request == null) {
                    plugin.getGUIManager().openCrossServerSingleGUI(player, cross.get(0));
                } else if (request.getType() == RequestType.TPA) {
                    plugin.getGUIManager().openTPAGUI(player, request);
                } else {
                    plugin.getGUIManager().openTPAHereGUI(player, request);
                }
                return true;
            }
            // This is reached by /tpadeny without a name, or /tpaaccept with nothing pending; a
            // local request wins, otherwise the last cross-server entry is denied, and with
            // neither the player sees no-pending-requests.
            if (request == null && !cross.isEmpty()) crossSender = cross.get(cross.size() - 1).senderName;
        } else {
            Player requester = Bukkit.getPlayerExact(args[0]);
            request = requester != null ? requests.getRequestFromPlayer(player, requester) : null;
            // A local online requester wins; otherwise the name as typed is looked up among
            // cross-server requests, since getPlayerExact finds nobody for a player on another
            // server.
            if (request == null && requests.getCrossServerRequestFrom(player, args[0]) != null) crossSender = args[0];
        }

        if (crossSender != null) {
            if (accept) requests.acceptCrossServerRequest(player, crossSender);
            else requests.denyCrossServerRequest(player, crossSender);
        } else if (request == null) {
            MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("no-pending-requests"));
        } else if (accept) {
            requests.acceptRequest(player, request);
        } else {
            requests.denyRequest(player, request);
        }
        return true;
    }
}
