/*
 * Receives pipe-separated messages from a Redis pub/sub channel, ignores the ones whose last field
 * is this server's own name, and dispatches on the first field to handlers for teleport requests,
 * accepts, denials and cancels, or refreshes the global player list on join and quit. Each handler
 * checks a minimum field count and reads its fields on the calling thread. It then does player
 * lookups and RequestManager calls inside a task handed to SchedulerUtil.runGlobal. Denials for
 * disabled toggles are published back through the same RedisManager with this server's name as the
 * last field. Exceptions raised while parsing and dispatching are logged as warnings and not
 * rethrown.
 */
package com.lanlerel.tpaplugin.redis;

import com.lanlerel.tpaplugin.TPAPlugin;
import redis.clients.jedis.JedisPubSub;
import com.lanlerel.tpaplugin.managers.RequestManager;
import com.lanlerel.tpaplugin.models.RequestType;
import com.lanlerel.tpaplugin.utils.MessageUtil;
import com.lanlerel.tpaplugin.utils.SchedulerUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class RedisSubscriber extends JedisPubSub {

    private final TPAPlugin plugin;
    private final RedisManager redisManager;

    public RedisSubscriber(TPAPlugin plugin, RedisManager redisManager) {
        this.plugin = plugin;
        this.redisManager = redisManager;
    }

    @Override
    public void onMessage(String channel, String message) {
        try {
            // The pipe is escaped because split takes a regex. For example,
            // "TPA_DENY|p1|p2|tpa-disabled|lobby" gives 5 parts, action "TPA_DENY" and source
            // "lobby".
            String[] parts = message.split("\\|");
            // At least an action and a source server are needed. Anything shorter is dropped
            // silently.
            if (parts.length < 2) return;

            String action = parts[0];
            String sourceServer = parts[parts.length - 1];

            // Skips messages this server published itself, so its own requests and replies are not
            // handled twice.
            if (sourceServer.equals(redisManager.getServerName())) return;

            // Actions not listed here fall through with no effect.
            switch (action) {
                case "TPA_REQUEST":
                    handleTpaRequest(parts, sourceServer);
                    break;
                case "TPA_ACCEPT":
                    handleTpaAccept(parts);
                    break;
                case "TPA_DENY":
                    handleTpaDeny(parts);
                    break;
                case "TPA_CANCEL":
                    handleTpaCancel(parts);
                    break;
                case "PLAYER_JOIN":
                case "PLAYER_QUIT":
                    redisManager.refreshGlobalPlayers();
                    break;
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Error processing Redis message: " + e.getMessage());
        }
    }

    /**
     * TPA_REQUEST|senderName|senderUUID|targetName|type|senderWorld|senderInAir|senderServer
     */
    private void handleTpaRequest(String[] parts, String sourceServer) {
        // Needs the 8 documented fields. The source server comes from the last field, not from a
        // fixed index.
        if (parts.length < 8) return;

        String senderName = parts[1];
        String senderUUID = parts[2];
        String targetName = parts[3];

        RequestType type;
        try {
            // A type name that is not a RequestType constant drops the whole request.
            type = RequestType.valueOf(parts[4]);
        } catch (IllegalArgumentException e) {
            return;
        }

        String senderWorld = parts[5];
        // parseBoolean yields true only for "true", ignoring case. Any other text becomes false.
        boolean senderInAir = Boolean.parseBoolean(parts[6]);

        SchedulerUtil.runGlobal(plugin, () -> {
            Player target = Bukkit.getPlayerExact(targetName);
            // If the target is not online on this server, the request is ignored here.
            if (target == null) return;

            // The reply follows the 5-field TPA_DENY layout. Its reason field is a message key,
            // which handleTpaDeny on the sender's server looks up in config.
            if (type == RequestType.TPA && !plugin.getPlayerDataManager().isTpaEnabled(target)) {
                redisManager.publish("TPA_DENY" + "|"
                        + senderName + "|"
                        + targetName + "|"
                        + "tpa-disabled" + "|"
                        + redisManager.getServerName());
                return;
            }
            if (type == RequestType.TPAHERE && !plugin.getPlayerDataManager().isTpaHereEnabled(target)) {
                redisManager.publish("TPA_DENY" + "|"
                        + senderName + "|"
                        + targetName + "|"
                        + "tpahere-disabled" + "|"
                        + redisManager.getServerName());
                return;
            }

            // The request is stored before the auto-accept check, because the accept call below
            // refers to it by the target and senderName.
            plugin.getRequestManager().createCrossServerRequest(
                    senderName, senderUUID, target, type,
                    sourceServer, senderWorld, senderInAir
            );

            // Auto-accept applies only to the toggle that matches the request type. A target with
            // only TPAHERE auto-accept still gets TPA requests manually.
            boolean shouldAutoAccept = (type == RequestType.TPA
                    && plugin.getPlayerDataManager().hasAutoAcceptTpa(target))
                    || (type == RequestType.TPAHERE
                    && plugin.getPlayerDataManager().hasAutoAcceptTpaHere(target));

            if (shouldAutoAccept) {
                plugin.getRequestManager().acceptCrossServerRequest(target, senderName);
            }
        });
    }

    /**
     * TPA_ACCEPT|teleporter|other|otherServer|otherWorld|x|y|z|yaw|pitch|initiatorServer
     */
    private void handleTpaAccept(String[] parts) {
        // Needs all 11 documented fields. Parse failures in the numeric fields fall back to zero
        // through parseD and parseF instead of throwing.
        if (parts.length < 11) return;

        String teleporterName = parts[1];
        String otherName = parts[2];
        String destServer = parts[3];
        String destWorld = parts[4];
        double x = parseD(parts[5]);
        double y = parseD(parts[6]);
        double z = parseD(parts[7]);
        float yaw = parseF(parts[8]);
        float pitch = parseF(parts[9]);

        SchedulerUtil.runGlobal(plugin, () -> {
            Player teleporter = Bukkit.getPlayerExact(teleporterName);

            // If the teleporter is on this server, they are told the request was accepted and a
            // transfer to destServer is started. Otherwise the server holding the other player
            // records where the teleporter should go.
            if (teleporter != null) {
                MessageUtil.sendMessage(teleporter,
                        plugin.getConfigManager().getMessage("request-accepted-sender")
                                .replace("{player}", otherName));

                plugin.getRequestManager().startCrossServerTransfer(
                        teleporter, destServer, null
                );
            } else {
                Player other = Bukkit.getPlayerExact(otherName);
                if (other != null) {
                    // The position is read when the accept is processed, so later movement by the
                    // other player is not reflected.
                    Location loc = other.getLocation();
                    // The pending entry is keyed by teleporterName and carries this server's name,
                    // the other player's current world and coordinates, and otherName.
                    plugin.getRequestManager().setPendingCrossServerTeleport(
                            teleporterName,
                            new RequestManager.PendingCrossTeleport(
                                    redisManager.getServerName(),
                                    loc.getWorld().getName(),
                                    loc.getX(), loc.getY(), loc.getZ(),
                                    loc.getYaw(), loc.getPitch(),
                                    otherName
                            )
                    );
                    MessageUtil.sendMessage(other,
                            plugin.getConfigManager()
                                    .getMessage("request-accepted-sender")
                                    .replace("{player}", teleporterName));
                }
            }
        });
    }

    /**
     * TPA_DENY|senderName|targetName|messageKey|denierServer
     */
    private void handleTpaDeny(String[] parts) {
        // Needs the 5 documented fields. The denier's server name is not used.
        if (parts.length < 5) return;

        String senderName = parts[1];
        String targetName = parts[2];
        String reason = parts[3];

        SchedulerUtil.runGlobal(plugin, () -> {
            Player sender = Bukkit.getPlayerExact(senderName);
            if (sender == null) return;
            // reason is a config message key, for example "tpa-disabled" as published by
            // handleTpaRequest.
            String msg = plugin.getConfigManager().getMessage(reason);
            // {player} is replaced with the target's name, so the sender sees who declined.
            if (msg.contains("{player}")) msg = msg.replace("{player}", targetName);
            MessageUtil.sendMessage(sender, msg);
        });
    }

    /**
     * TPA_CANCEL|senderName|targetName|senderServer
     */
    private void handleTpaCancel(String[] parts) {
        // Needs the 4 documented fields.
        if (parts.length < 4) return;

        String senderName = parts[1];
        String targetName = parts[2];

        SchedulerUtil.runGlobal(plugin, () -> {
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) return;
            // A cancel is carried out through denyCrossServerRequest, and only when the target
            // holds a cross-server request from that sender.
            RequestManager.CrossServerRequest cross =
                    plugin.getRequestManager().getCrossServerRequestFrom(target, senderName);
            if (cross != null) {
                plugin.getRequestManager().denyCrossServerRequest(target, senderName);
            }
        });
    }

    /**
     * Any text that does not parse, such as "abc", yields 0.0 instead of an exception.
     */
    private double parseD(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0.0; }
    }

    /**
     * Same fallback as parseD, yielding 0f.
     */
    private float parseF(String s) {
        try { return Float.parseFloat(s); } catch (Exception e) { return 0f; }
    }
}
