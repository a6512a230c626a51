/*
 * Tracks teleport requests between players, either on this server or across servers, and runs the
 * countdowns that carry out accepted ones. A local request is stored in a list under its target's
 * UUID and is removed by whichever comes first: accept, deny, cancel, expiry or player cleanup.
 * Cross-server requests are sent and answered as pipe-delimited messages published through the
 * Redis manager. Incoming ones are kept under the local target's UUID, and accepted destinations
 * wait under a player name until consumed. Every map is a ConcurrentHashMap, and the request lists
 * are CopyOnWriteArrayLists, so loops over them see a snapshot while other methods remove entries.
 */
package com.lanlerel.tpaplugin.managers;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.models.PendingConfirm;
import com.lanlerel.tpaplugin.models.RequestType;
import com.lanlerel.tpaplugin.models.TPARequest;
import com.lanlerel.tpaplugin.utils.MessageUtil;
import com.lanlerel.tpaplugin.utils.SchedulerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class RequestManager {

    private final TPAPlugin plugin;
    /**
     * Local requests grouped by the UUID of the receiving player; a list is appended in arrival
     * order and removed from the map once it becomes empty.
     */
    private final Map<UUID, List<TPARequest>> requests;
    /**
     * At most one unconfirmed request per sender UUID; a new one replaces the old.
     */
    private final Map<UUID, PendingConfirm> pendingConfirms;
    /**
     * Running countdown task per teleporting player; its presence is what isTeleporting reports.
     */
    private final Map<UUID, SchedulerUtil.CancellableTask> teleportTasks;
    /**
     * Start position captured when a countdown begins, used for the block-level movement check and
     * cleared together with the task.
     */
    private final Map<UUID, Location> teleportLocations;
    /**
     * Requests that arrived from other servers, keyed by the local target's UUID.
     */
    private final Map<UUID, List<CrossServerRequest>> crossServerRequests;
    /**
     * Keyed by player name rather than UUID, because the remote side identifies players by name in
     * its messages.
     */
    private final Map<String, PendingCrossTeleport> pendingCrossTeleports;
    /**
     * Shared by local and cross-server sends, so one cooldown covers both kinds of request from
     * the same player.
     */
    private final Map<UUID, Long> lastRequestTime; // Anti-spam

    /**
     * A sender at 1000 ms can send again at 1500 ms or later; an attempt at 1499 ms is dropped.
     */
    private static final long REQUEST_COOLDOWN_MS = 500; // MS per request

    public RequestManager(TPAPlugin plugin) {
        this.plugin = plugin;
        this.requests = new ConcurrentHashMap<>();
        this.pendingConfirms = new ConcurrentHashMap<>();
        this.teleportTasks = new ConcurrentHashMap<>();
        this.teleportLocations = new ConcurrentHashMap<>();
        this.crossServerRequests = new ConcurrentHashMap<>();
        this.pendingCrossTeleports = new ConcurrentHashMap<>();
        this.lastRequestTime = new ConcurrentHashMap<>();
    }

    // =========================================================================
    // Cross Server Request Storage
    // =========================================================================

    public static class CrossServerRequest {
        /**
         * Immutable record of a request received from another server; the sender exists here only
         * as name and UUID string, with no Player object.
         */
        public final String senderName;
        public final String senderUUID;
        public final RequestType type;
        public final String sourceServer;
        public final String senderWorld;
        public final boolean senderInAir;
        public final long createdTime;

        public CrossServerRequest(String senderName, String senderUUID, RequestType type,
                                  String sourceServer, String senderWorld, boolean senderInAir) {
            this.senderName = senderName;
            this.senderUUID = senderUUID;
            this.type = type;
            this.sourceServer = sourceServer;
            this.senderWorld = senderWorld;
            this.senderInAir = senderInAir;
            this.createdTime = System.currentTimeMillis();
        }
    }

    /**
     * Exact destination (server, world, coordinates and facing) for a player who still has to be
     * moved across servers, plus the other player's name for messages.
     */
    public static class PendingCrossTeleport {
        public final String targetServer;
        public final String targetWorld;
        public final double x, y, z;
        public final float yaw, pitch;
        public final String otherPlayerName;

        public PendingCrossTeleport(String targetServer, String targetWorld, double x, double y, double z,
                                    float yaw, float pitch, String otherPlayerName) {
            this.targetServer = targetServer;
            this.targetWorld = targetWorld;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.otherPlayerName = otherPlayerName;
        }
    }

    // =========================================================================
    // Pending Confirmations
    // =========================================================================

    public void setPendingConfirmLocal(Player sender, Player target, RequestType type) {
        // Keeps a live Player reference for the target, which confirmPending re-checks for being
        // online.
        pendingConfirms.put(sender.getUniqueId(), new PendingConfirm(sender, target, type));
    }

    public void setPendingConfirmCrossServer(Player sender, String targetName, String targetServer, RequestType type) {
        // Stores only the target's name and server, since the target is not a Player on this
        // server.
        pendingConfirms.put(sender.getUniqueId(), new PendingConfirm(sender, targetName, targetServer, type));
    }

    public PendingConfirm getPendingConfirm(Player sender) {
        return pendingConfirms.get(sender.getUniqueId());
    }

    public void clearPendingConfirm(Player sender) {
        pendingConfirms.remove(sender.getUniqueId());
    }

    public void confirmPending(Player sender) {
        // Removing before acting means a second confirm finds nothing and does nothing.
        PendingConfirm pending = pendingConfirms.remove(sender.getUniqueId());

        if (pending == null) {
            return;
        }

        // Cross-server confirmations skip the Player lookup and go straight to the internal send,
        // which applies its own cooldown and blacklist checks.
        if (pending.isCrossServer()) {
            // Cross-server request
            sendCrossServerRequestInternal(sender, pending.getTargetName(), pending.getType());
        } else {
            // Local request
            Player target = pending.getTarget();
            // The target may have left between the prompt and the confirmation.
            if (target == null || !target.isOnline()) {
                MessageUtil.sendMessage(sender, plugin.getConfigManager().getMessage("player-offline"));
                return;
            }
            createRequest(sender, target, pending.getType());
        }
    }

    /**
     * Same removal as clearPendingConfirm; both leave the player without any message.
     */
    public void cancelPendingSilent(Player sender) {
        pendingConfirms.remove(sender.getUniqueId());
    }

    // =========================================================================
    // Local Requests
    // =========================================================================

    public void createRequest(Player requester, Player target, RequestType type) {
        // Order of checks: cooldown, duplicate, store, notify both players, then either
        // auto-accept or schedule expiry.
        UUID requesterUUID = requester.getUniqueId();

        // Anti-spam cooldown (0.5 second)
        long now = System.currentTimeMillis();
        Long lastRequest = lastRequestTime.get(requesterUUID);
        // Dropped without any message; a requester inside the 500 ms window gets no feedback.
        if (lastRequest != null && (now - lastRequest) < REQUEST_COOLDOWN_MS) {
            // Silently cancel the request
            return;
        }
        // Recorded before the duplicate check, so an attempt rejected as a duplicate still
        // restarts the cooldown.
        lastRequestTime.put(requesterUUID, now);

        // Only one pending request per requester and target pair, whatever its type.
        if (hasRequest(requester, target)) {
            MessageUtil.sendMessage(requester, plugin.getConfigManager().getMessage("already-have-request"));
            return;
        }

        TPARequest request = new TPARequest(requester, target, type, plugin);

        // Stored before any messages or auto-accept, because acceptRequest must find it in the
        // list in order to remove it.
        requests.computeIfAbsent(target.getUniqueId(), k -> new CopyOnWriteArrayList<>()).add(request);

        // Any type other than TPA uses the tpahere message keys.
        String sentKey = type == RequestType.TPA ? "tpa-sent" : "tpahere-sent";
        String receivedKey = type == RequestType.TPA ? "tpa-received" : "tpahere-received";

        String sentMsg = plugin.getConfigManager().getMessage(sentKey).replace("{player}", target.getName());
        String receivedMsg = plugin.getConfigManager().getMessage(receivedKey).replace("{player}", requester.getName());
        MessageUtil.sendMessage(requester, sentMsg);
        MessageUtil.sendActionBarFromConfig(requester, sentKey, "{player}", target.getName());
        MessageUtil.sendMessage(target, receivedMsg);
        MessageUtil.sendActionBarFromConfig(target, receivedKey, "{player}", requester.getName());
        MessageUtil.sendAcceptDeny(target, requester.getName());

        playSound(requester, "tpa_request_sent");
        playSound(target, "tpa_request_received");

        // Check auto-accept
        boolean shouldAutoAccept =
                (type == RequestType.TPA && plugin.getPlayerDataManager().hasAutoAcceptTpa(target)) ||
                        (type == RequestType.TPAHERE && plugin.getPlayerDataManager().hasAutoAcceptTpaHere(target));

        // Auto-accept returns early, so no expiry task is scheduled for a request that is already
        // gone.
        if (shouldAutoAccept) {
            acceptRequest(target, request);
            return;
        }

        // Expiry runs only for requests that were not auto-accepted.
        scheduleExpiration(request);
    }

    private void scheduleExpiration(TPARequest request) {
        // Configured in seconds and turned into server ticks at 20 per second: 60 seconds gives
        // 1200 ticks.
        int expire = plugin.getConfigManager().getRequestExpireTime();

        // Runs on the global scheduler rather than an entity's, because either player may have
        // left by then.
        SchedulerUtil.runGlobalLater(plugin, () -> {
            Player target = request.getTarget();
            // When the target is gone, the request is removed by its stored UUID and nobody is
            // told.
            if (target == null) {
                removeRequest(request.getTargetUUID(), request);
                return;
            }

            // removeRequest returns false when the request was already accepted, denied or
            // cancelled, so the expiry message appears only for requests still pending.
            if (removeRequest(target.getUniqueId(), request)) {
                Player requester = request.getRequester();
                if (requester != null && requester.isOnline()) {
                    String expiredMsg = plugin.getConfigManager().getMessage("request-expired")
                            .replace("{player}", request.getTargetName());
                    MessageUtil.sendMessage(requester, expiredMsg);
                    MessageUtil.sendActionBarFromConfig(requester, "request-expired", "{player}", request.getTargetName());
                    playSound(requester, "tpa_expired");
                }
            }
        }, expire * 20L);
    }

    public void acceptRequest(Player target, TPARequest request) {
        // Removal is the gate: a request that expired, was denied or was accepted a moment earlier
        // is ignored, so one request can't be accepted twice.
        if (!removeRequest(target.getUniqueId(), request)) {
            return;
        }

        Player requester = request.getRequester();
        // An offline requester consumes the request without starting any teleport.
        if (requester == null || !requester.isOnline()) {
            MessageUtil.sendMessage(target, plugin.getConfigManager().getMessage("player-offline"));
            return;
        }

        // Removes pending requests in both directions between the pair, for example a TPAHERE that
        // the target had sent back.
        removeAllRequestsBetween(requester, target);
        // Any countdown either player already had is stopped before the new one begins.
        cancelTeleportTask(requester);
        cancelTeleportTask(target);

        MessageUtil.sendMessage(target, plugin.getConfigManager().getMessage("request-accepted-receiver")
                .replace("{player}", request.getRequesterName()));
        MessageUtil.sendActionBarFromConfig(target, "request-accepted-receiver", "{player}", request.getRequesterName());
        playSound(target, "tpa_accept");

        MessageUtil.sendMessage(requester, plugin.getConfigManager().getMessage("request-accepted-sender")
                .replace("{player}", target.getName()));
        MessageUtil.sendActionBarFromConfig(requester, "request-accepted-sender", "{player}", target.getName());

        // For TPA the requester travels to the target; for TPAHERE the target travels to the
        // requester.
        Player teleporter = request.getType() == RequestType.TPA ? requester : target;
        Player destination = request.getType() == RequestType.TPA ? target : requester;

        startLocalTeleport(teleporter, destination);
    }

    public void denyRequest(Player target, TPARequest request) {
        // Denying a request that is already gone does nothing, not even a message to the target.
        if (!removeRequest(target.getUniqueId(), request)) {
            return;
        }

        Player requester = request.getRequester();

        MessageUtil.sendMessage(target, plugin.getConfigManager().getMessage("request-denied-receiver")
                .replace("{player}", request.getRequesterName()));
        MessageUtil.sendActionBarFromConfig(target, "request-denied-receiver", "{player}", request.getRequesterName());
        playSound(target, "tpa_deny");

        // The target always gets the denial message, but the requester only when still online.
        if (requester != null && requester.isOnline()) {
            MessageUtil.sendMessage(requester, plugin.getConfigManager().getMessage("request-denied-sender")
                    .replace("{player}", target.getName()));
            MessageUtil.sendActionBarFromConfig(requester, "request-denied-sender", "{player}", target.getName());
        }
    }

    public void cancelRequest(Player requester, Player target) {
        // Lets a requester withdraw a request; the target gets no message.
        List<TPARequest> list = requests.get(target.getUniqueId());
        if (list == null || list.isEmpty()) {
            MessageUtil.sendMessage(requester, plugin.getConfigManager().getMessage("no-pending-requests"));
            return;
        }

        TPARequest toCancel = null;
        // Only the first request from this requester is taken, which is enough because
        // createRequest allows one per pair.
        for (TPARequest r : list) {
            if (r.getRequesterUUID().equals(requester.getUniqueId())) {
                toCancel = r;
                break;
            }
        }

        if (toCancel == null) {
            MessageUtil.sendMessage(requester, plugin.getConfigManager().getMessage("no-pending-requests"));
            return;
        }

        // Removed straight from the list instead of via removeRequest, so the empty-list cleanup
        // is called here.
        list.remove(toCancel);
        cleanupEmptyList(target.getUniqueId());

        MessageUtil.sendMessage(requester, plugin.getConfigManager().getMessage("request-cancelled")
                .replace("{player}", target.getName()));
    }

    private void startLocalTeleport(Player teleporter, Player destination) {
        // The teleporter may have logged out after the accept but before this runs.
        if (!teleporter.isOnline()) {
            return;
        }

        // Replacing any existing countdown keeps exactly one task per player in teleportTasks.
        cancelTeleportTask(teleporter);
        int delay = plugin.getConfigManager().getTeleportDelay();

        // A delay of zero or less skips the countdown and uses the destination's current location.
        if (delay <= 0) {
            performTeleport(teleporter, destination.getLocation(), destination.getName());
            return;
        }

        final UUID tpUUID = teleporter.getUniqueId();

        // Cloned so that the stored start position stays fixed while the player moves.
        teleportLocations.put(tpUUID, teleporter.getLocation().clone());
        // One-element array so the repeating lambda can decrement the counter it captured.
        final int[] remaining = {delay};
        final String destName = destination.getName();

        // First run after 1 tick, then every 20 ticks; with delay 3 the player sees 3, 2 and 1,
        // and the teleport happens on the fourth run, about three seconds later.
        SchedulerUtil.CancellableTask task = SchedulerUtil.runEntityTimer(plugin, teleporter, () -> {
            if (!teleporter.isOnline()) {
                cancelTeleportTask(teleporter);
                return;
            }

            // The destination's position is read at this moment, so the teleporter follows a
            // destination that moved during the countdown.
            if (remaining[0] <= 0) {
                cancelTeleportTask(teleporter);
                if (destination.isOnline()) {
                    performTeleport(teleporter, destination.getLocation(), destName);
                } else {
                    MessageUtil.sendMessage(teleporter, plugin.getConfigManager().getMessage("player-offline"));
                }
                return;
            }

            // Read on every tick of the timer, so changing the setting affects countdowns already
            // running.
            if (plugin.getConfigManager().isCancelOnMove()) {
                Location start = teleportLocations.get(tpUUID);
                // A missing start position (cleared by cancelTeleportTask) skips the check rather
                // than cancelling.
                if (start != null && hasMoved(start, teleporter.getLocation())) {
                    cancelTeleport(teleporter, "teleport-cancelled-move");
                    return;
                }
            }

            String countdownMsg = plugin.getConfigManager().getMessage("teleporting-in")
                    .replace("{seconds}", String.valueOf(remaining[0]));
            MessageUtil.sendMessageNoPrefix(teleporter, countdownMsg);
            MessageUtil.sendActionBarFromConfig(teleporter, "teleporting-in", "{seconds}", String.valueOf(remaining[0]));
            playSound(teleporter, "tpa_countdown");

            // Decremented only after the message, so the number shown is the one that is still
            // counting.
            remaining[0]--;
        }, 1L, 20L);

        // Registered after scheduling; cancelTeleportTask can stop the task only once this entry
        // exists.
        teleportTasks.put(tpUUID, task);
    }

    public void performTeleport(Player player, Location location, String otherPlayerName) {
        // Cleared before the online check, so an offline player's start position is not left
        // behind.
        teleportLocations.remove(player.getUniqueId());

        if (!player.isOnline()) {
            return;
        }

        // teleportAsync completes later with a boolean; messages and sound follow only if it
        // succeeded and the player is still online.
        player.teleportAsync(location).thenAccept(success -> {
            if (success && player.isOnline()) {
                MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("teleported"));
                MessageUtil.sendActionBarFromConfig(player, "teleported", "{player}", otherPlayerName);
                playSound(player, "tpa_success");
            }
        });
    }

    public void cancelTeleport(Player player, String key) {
        // Called when movement is detected; the message key is the caller's choice.
        cancelTeleportTask(player);
        MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage(key));
        MessageUtil.sendActionBarFromConfig(player, key);
        playSound(player, "tpa_cancelled");
    }

    /**
     * Teleport task'ı iptal eder (sessiz).
     */
    public void cancelTeleportTask(Player player) {
        // Removing the entry before cancelling means a task that cancels itself from inside its
        // own run simply finds nothing on a later call.
        SchedulerUtil.CancellableTask task = teleportTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
        // Cleared even when no task existed, so a stale start position can't outlive its
        // countdown.
        teleportLocations.remove(player.getUniqueId());
    }

    /**
     * Teleport task'ı ve başlangıç konumunu kaydeder.
     */
    public void registerTeleportTask(Player player, SchedulerUtil.CancellableTask task) {
        // Recording the start position with the task lets cancelTeleportTask and isTeleporting
        // treat countdowns started elsewhere the same as those started here.
        teleportLocations.put(player.getUniqueId(), player.getLocation().clone());
        teleportTasks.put(player.getUniqueId(), task);
    }

    /**
     * Oyuncu teleport bekliyor mu?
     */
    public boolean isTeleporting(Player player) {
        // True only while a countdown task is registered; instant teleports never appear here.
        return teleportTasks.containsKey(player.getUniqueId());
    }

    // =========================================================================
    // Cross Server Requests
    // =========================================================================

    public void sendCrossServerRequest(Player sender, String targetName, RequestType type) {
        // Public entry point; confirmPending calls the internal method directly with the same
        // checks.
        sendCrossServerRequestInternal(sender, targetName, type);
    }

    private void sendCrossServerRequestInternal(Player sender, String targetName, RequestType type) {
        UUID senderUUID = sender.getUniqueId();

        // Anti-spam cooldown (0.5 second)
        long now = System.currentTimeMillis();
        // Same cooldown and the same timestamp map as local requests.
        Long lastRequest = lastRequestTime.get(senderUUID);
        if (lastRequest != null && (now - lastRequest) < REQUEST_COOLDOWN_MS) {
            // Silently cancel the request
            return;
        }
        lastRequestTime.put(senderUUID, now);

        // Without a connected Redis manager the remote player can't be found, so the user sees
        // player-not-found.
        if (plugin.getRedisManager() == null || !plugin.getRedisManager().isConnected()) {
            MessageUtil.sendMessage(sender, plugin.getConfigManager().getMessage("player-not-found"));
            return;
        }

        // The target's server comes from the Redis manager; null means the name is not online on
        // any known server.
        String targetServer = plugin.getRedisManager().getPlayerServer(targetName);
        if (targetServer == null) {
            MessageUtil.sendMessage(sender, plugin.getConfigManager().getMessage("player-not-found"));
            return;
        }

        // Blacklist kontrolü
        for (String s : plugin.getConfigManager().getServerBlacklist()) {
            // Server names are compared ignoring case.
            if (s.equalsIgnoreCase(targetServer)) {
                MessageUtil.sendMessage(sender, plugin.getConfigManager().getMessage("blacklisted-server"));
                return;
            }
        }

        String senderWorld = sender.getWorld().getName();
        // Treated as in the air when gliding, or when the block 0.01 below the feet is not solid,
        // such as air or water.
        boolean inAir = sender.isGliding() || !sender.getLocation().subtract(0, 0.01, 0).getBlock().getType().isSolid();

        // Pipe-delimited: command, sender name, sender UUID, target name, type, sender world,
        // in-air flag, this server's name.
        String message = "TPA_REQUEST|" + sender.getName() + "|" + sender.getUniqueId() + "|" +
                targetName + "|" + type.name() + "|" + senderWorld + "|" + inAir + "|" +
                plugin.getRedisManager().getServerName();

        // Nothing is stored locally for the sender; the request exists only on the target's server
        // once its message arrives there.
        plugin.getRedisManager().publish(message);

        String sentKey = type == RequestType.TPA ? "tpa-sent" : "tpahere-sent";
        String sentMsg = plugin.getConfigManager().getMessage(sentKey).replace("{player}", targetName);
        MessageUtil.sendMessage(sender, sentMsg);
        MessageUtil.sendActionBarFromConfig(sender, sentKey, "{player}", targetName);
        playSound(sender, "tpa_request_sent");
    }

    public void createCrossServerRequest(String senderName, String senderUUID, Player target,
                                         RequestType type, String sourceServer, String senderWorld, boolean senderInAir) {
        // Called on the target's server when a TPA_REQUEST for a local player arrives; createdTime
        // is stamped here, not on the sending server.
        CrossServerRequest request = new CrossServerRequest(senderName, senderUUID, type, sourceServer, senderWorld, senderInAir);

        // Cross-server requests have no duplicate check, so the same sender can appear more than
        // once in the list.
        crossServerRequests.computeIfAbsent(target.getUniqueId(), k -> new CopyOnWriteArrayList<>()).add(request);

        String receivedKey = type == RequestType.TPA ? "tpa-received" : "tpahere-received";
        String receivedMsg = plugin.getConfigManager().getMessage(receivedKey).replace("{player}", senderName);
        MessageUtil.sendMessage(target, receivedMsg);
        MessageUtil.sendActionBarFromConfig(target, receivedKey, "{player}", senderName);
        MessageUtil.sendAcceptDeny(target, senderName);
        playSound(target, "tpa_request_received");

        int expire = plugin.getConfigManager().getRequestExpireTime();
        // On expiry the sender's server is notified with a TPA_DENY carrying the request-expired
        // message key as its reason.
        SchedulerUtil.runGlobalLater(plugin, () -> {
            List<CrossServerRequest> list = crossServerRequests.get(target.getUniqueId());
            // list.remove returns false if the request was accepted or denied first, so no expiry
            // notice is published then.
            if (list != null && list.remove(request)) {
                if (list.isEmpty()) {
                    crossServerRequests.remove(target.getUniqueId());
                }
                plugin.getRedisManager().publish("TPA_DENY|" + senderName + "|" + target.getName() +
                        "|request-expired|" + plugin.getRedisManager().getServerName());
            }
        }, expire * 20L);
    }

    public void acceptCrossServerRequest(Player target, String senderName) {
        // Without a list, nothing is sent back and the target gets no message, unlike the
        // missing-sender case below.
        List<CrossServerRequest> list = crossServerRequests.get(target.getUniqueId());
        if (list == null) {
            return;
        }

        CrossServerRequest request = null;
        // Names match ignoring case, and the first match is taken.
        for (CrossServerRequest r : list) {
            if (r.senderName.equalsIgnoreCase(senderName)) {
                request = r;
                break;
            }
        }

        if (request == null) {
            MessageUtil.sendMessage(target, plugin.getConfigManager().getMessage("no-pending-requests"));
            return;
        }

        // Removed here before the sweep below, which also clears any other requests involving
        // either name.
        list.remove(request);
        if (list.isEmpty()) {
            crossServerRequests.remove(target.getUniqueId());
        }

        // Sweeps every target's list for requests sent by either player and publishes TPA_CANCEL
        // in both directions.
        removeAllCrossServerRequestsBetween(target.getName(), senderName);
        // Only the local player's countdown is reset; the sender's lives on the other server.
        cancelTeleportTask(target);

        MessageUtil.sendMessage(target, plugin.getConfigManager().getMessage("request-accepted-receiver")
                .replace("{player}", senderName));
        MessageUtil.sendActionBarFromConfig(target, "request-accepted-receiver", "{player}", senderName);
        playSound(target, "tpa_accept");

        // Captured now, so for TPA the sender arrives where the target stood at the moment of
        // accepting.
        Location loc = target.getLocation();
        String thisServer = plugin.getRedisManager().getServerName();

        // For TPA the remote sender comes here, so this server keeps the destination under the
        // sender's name and also publishes it.
        if (request.type == RequestType.TPA) {
            // Stored locally so it can be consumed by name when the sender joins this server.
            pendingCrossTeleports.put(request.senderName, new PendingCrossTeleport(
                    thisServer, loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                    loc.getYaw(), loc.getPitch(), target.getName()));

            // Fields: command, player who moves, other player, destination server, world, x, y, z,
            // yaw, pitch, then this server as the origin.
            String msg = "TPA_ACCEPT|" + senderName + "|" + target.getName() + "|" +
                    thisServer + "|" + loc.getWorld().getName() + "|" +
                    loc.getX() + "|" + loc.getY() + "|" + loc.getZ() + "|" +
                    loc.getYaw() + "|" + loc.getPitch() + "|" + thisServer;
            plugin.getRedisManager().publish(msg);
        } else {
            // For TPAHERE the local target moves, so the first name is the target's, and the
            // literal @sender-loc with zero coordinates is sent instead of real coordinates.
            String msg = "TPA_ACCEPT|" + target.getName() + "|" + senderName + "|" +
                    request.sourceServer + "|@sender-loc|0|0|0|0|0|" + thisServer;
            plugin.getRedisManager().publish(msg);
            // A null destination stores no pending entry here; the local player is just sent to
            // the sender's server.
            startCrossServerTransfer(target, request.sourceServer, null);
        }
    }

    public void denyCrossServerRequest(Player target, String senderName) {
        // Deny works like accept's lookup but stays silent when nothing matches.
        List<CrossServerRequest> list = crossServerRequests.get(target.getUniqueId());
        if (list == null) {
            return;
        }

        CrossServerRequest request = null;
        for (CrossServerRequest r : list) {
            if (r.senderName.equalsIgnoreCase(senderName)) {
                request = r;
                break;
            }
        }

        // No message when no request from that sender exists.
        if (request == null) {
            return;
        }

        list.remove(request);
        if (list.isEmpty()) {
            crossServerRequests.remove(target.getUniqueId());
        }

        MessageUtil.sendMessage(target, plugin.getConfigManager().getMessage("request-denied-receiver")
                .replace("{player}", senderName));
        MessageUtil.sendActionBarFromConfig(target, "request-denied-receiver", "{player}", senderName);
        playSound(target, "tpa_deny");

        // The remote sender's server receives the request-denied-sender key as the reason.
        plugin.getRedisManager().publish("TPA_DENY|" + senderName + "|" + target.getName() +
                "|request-denied-sender|" + plugin.getRedisManager().getServerName());
    }

    public void startCrossServerTransfer(Player teleporter, String targetServer, PendingCrossTeleport destLoc) {
        // Same countdown shape as startLocalTeleport, but it ends with a proxy server switch
        // instead of a teleport.
        cancelTeleportTask(teleporter);
        int delay = plugin.getConfigManager().getTeleportDelay();

        // Kept under this player's name so that a matching entry exists if the transfer lands back
        // on this server.
        if (destLoc != null) {
            pendingCrossTeleports.put(teleporter.getName(), destLoc);
        }

        // With no delay the switch happens at once, leaving any stored destination in place.
        if (delay <= 0) {
            plugin.getProxyManager().sendPlayerToServer(teleporter, targetServer);
            return;
        }

        // Start position is recorded under the UUID so cancelTeleportTask clears it like a local
        // countdown.
        teleportLocations.put(teleporter.getUniqueId(), teleporter.getLocation().clone());
        final int[] remaining = {delay};

        SchedulerUtil.CancellableTask task = SchedulerUtil.runEntityTimer(plugin, teleporter, () -> {
            if (!teleporter.isOnline()) {
                cancelTeleportTask(teleporter);
                return;
            }

            // Reaching zero moves the player with sendPlayerToServer; the destination entry stays
            // for the receiving side.
            if (remaining[0] <= 0) {
                cancelTeleportTask(teleporter);
                if (teleporter.isOnline()) {
                    plugin.getProxyManager().sendPlayerToServer(teleporter, targetServer);
                }
                return;
            }

            if (plugin.getConfigManager().isCancelOnMove()) {
                Location start = teleportLocations.get(teleporter.getUniqueId());
                if (start != null && hasMoved(start, teleporter.getLocation())) {
                    cancelTeleport(teleporter, "teleport-cancelled-move");
                    // Also drops the stored destination so a later join does not teleport the
                    // player to an abandoned target.
                    pendingCrossTeleports.remove(teleporter.getName());
                    return;
                }
            }

            String countdownMsg = plugin.getConfigManager().getMessage("teleporting-in")
                    .replace("{seconds}", String.valueOf(remaining[0]));
            MessageUtil.sendMessageNoPrefix(teleporter, countdownMsg);
            MessageUtil.sendActionBarFromConfig(teleporter, "teleporting-in", "{seconds}", String.valueOf(remaining[0]));
            playSound(teleporter, "tpa_countdown");

            remaining[0]--;
        }, 1L, 20L);

        teleportTasks.put(teleporter.getUniqueId(), task);
    }

    /**
     * Lets the message handler record a destination received from another server before the player
     * arrives.
     */
    public void setPendingCrossServerTeleport(String playerName, PendingCrossTeleport data) {
        pendingCrossTeleports.put(playerName, data);
    }

    public PendingCrossTeleport consumePendingCrossTeleport(String playerName) {
        // Remove-and-return, so each stored destination is applied at most once.
        return pendingCrossTeleports.remove(playerName);
    }

    // =========================================================================
    // Cross Server Request Getters
    // =========================================================================

    public List<CrossServerRequest> getCrossServerRequests(Player player) {
        List<CrossServerRequest> list = crossServerRequests.get(player.getUniqueId());
        // Read-only view of the live list, which still changes as requests are added or removed.
        return list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
    }

    public CrossServerRequest getCrossServerRequestFrom(Player target, String senderName) {
        List<CrossServerRequest> list = crossServerRequests.get(target.getUniqueId());
        if (list == null) return null;

        // First case-insensitive match, the same rule used by accept and deny.
        for (CrossServerRequest r : list) {
            if (r.senderName.equalsIgnoreCase(senderName)) {
                return r;
            }
        }
        return null;
    }

    // =========================================================================
    // Cleanup
    // =========================================================================

    public void cleanupPlayer(Player player) {
        UUID uuid = player.getUniqueId();

        // Drops every request the player received, local and cross-server alike.
        requests.remove(uuid);
        crossServerRequests.remove(uuid);

        // Then drops local requests the player sent to anyone else; cross-server requests the
        // player sent live on other servers and are not touched.
        for (Map.Entry<UUID, List<TPARequest>> entry : requests.entrySet()) {
            entry.getValue().removeIf(r -> r.getRequesterUUID().equals(uuid));
        }
        // A sweep afterwards removes lists emptied by the loop above.
        requests.entrySet().removeIf(e -> e.getValue().isEmpty());

        pendingConfirms.remove(uuid);
        // Cross-server destinations are keyed by name, so the name is used here.
        pendingCrossTeleports.remove(player.getName());
        lastRequestTime.remove(uuid);
        // Also stops any countdown and clears its start position.
        cancelTeleportTask(player);
    }

    public void cancelAllRequests() {
        // Clears every map; tasks are cancelled before their map is cleared so none keeps running
        // without a registry entry.
        requests.clear();
        crossServerRequests.clear();
        pendingConfirms.clear();
        pendingCrossTeleports.clear();
        lastRequestTime.clear();

        // Pending expiry tasks from the global scheduler are not cancelled, but they find nothing
        // to remove and stay silent.
        teleportTasks.values().forEach(SchedulerUtil.CancellableTask::cancel);
        teleportTasks.clear();
        teleportLocations.clear();
    }

    // =========================================================================
    // Request Getters
    // =========================================================================

    public boolean hasRequest(Player requester, Player target) {
        List<TPARequest> list = requests.get(target.getUniqueId());
        // Matching is by requester UUID only, so a pending TPA also blocks a TPAHERE between the
        // same pair.
        if (list == null || list.isEmpty()) return false;

        for (TPARequest r : list) {
            if (r.getRequesterUUID().equals(requester.getUniqueId())) {
                return true;
            }
        }
        return false;
    }

    public List<TPARequest> getReceivedRequests(Player player) {
        List<TPARequest> list = requests.get(player.getUniqueId());
        return list != null ? Collections.unmodifiableList(list) : Collections.emptyList();
    }

    public TPARequest getLatestRequest(Player player) {
        List<TPARequest> list = requests.get(player.getUniqueId());
        if (list == null || list.isEmpty()) return null;
        // Lists are only appended to, so the last element is the most recent request still
        // pending.
        return list.get(list.size() - 1);
    }

    public TPARequest getRequestFromPlayer(Player target, Player requester) {
        List<TPARequest> list = requests.get(target.getUniqueId());
        // Returns null when nothing matches, including when the target has no list.
        if (list == null) return null;

        for (TPARequest r : list) {
            if (r.getRequesterUUID().equals(requester.getUniqueId())) {
                return r;
            }
        }
        return null;
    }

    public boolean removeRequest(UUID targetUUID, TPARequest request) {
        List<TPARequest> list = requests.get(targetUUID);
        if (list == null) return false;

        // Matches by equals on the request object; true only for the call that actually removed
        // it, which is what makes accept, deny and expiry exclusive.
        boolean removed = list.remove(request);
        if (removed) {
            cleanupEmptyList(targetUUID);
        }
        return removed;
    }

    private void cleanupEmptyList(UUID targetUUID) {
        // Looks the list up again rather than taking it as a parameter, so it acts on whatever is
        // currently stored under the key.
        List<TPARequest> list = requests.get(targetUUID);
        if (list != null && list.isEmpty()) {
            requests.remove(targetUUID);
        }
    }

    private void removeAllRequestsBetween(Player player1, Player player2) {
        UUID uuid1 = player1.getUniqueId();
        UUID uuid2 = player2.getUniqueId();

        // Requests player1 sent to player2.
        List<TPARequest> list1 = requests.get(uuid2);
        if (list1 != null) {
            list1.removeIf(r -> r.getRequesterUUID().equals(uuid1));
            cleanupEmptyList(uuid2);
        }

        // Requests player2 sent to player1.
        List<TPARequest> list2 = requests.get(uuid1);
        if (list2 != null) {
            list2.removeIf(r -> r.getRequesterUUID().equals(uuid2));
            cleanupEmptyList(uuid1);
        }
    }

    private void removeAllCrossServerRequestsBetween(String player1Name, String player2Name) {
        // Scans every target, since the two names may appear as senders under any local player.
        for (Map.Entry<UUID, List<CrossServerRequest>> entry : crossServerRequests.entrySet()) {
            List<CrossServerRequest> list = entry.getValue();
            list.removeIf(r -> r.senderName.equalsIgnoreCase(player1Name) ||
                    r.senderName.equalsIgnoreCase(player2Name));
            if (list.isEmpty()) {
                crossServerRequests.remove(entry.getKey());
            }
        }

        // The cancel notices go out only when Redis is connected; the local sweep above runs
        // either way.
        if (plugin.getRedisManager() != null && plugin.getRedisManager().isConnected()) {
            plugin.getRedisManager().publish("TPA_CANCEL|" + player1Name + "|" + player2Name + "|" +
                    plugin.getRedisManager().getServerName());
            plugin.getRedisManager().publish("TPA_CANCEL|" + player2Name + "|" + player1Name + "|" +
                    plugin.getRedisManager().getServerName());
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private boolean hasMoved(Location a, Location b) {
        // Compares block coordinates only, so turning the head or moving within the same block
        // does not cancel a countdown.
        return a.getBlockX() != b.getBlockX() ||
                a.getBlockY() != b.getBlockY() ||
                a.getBlockZ() != b.getBlockZ();
    }

    private void playSound(Player player, String key) {
        var soundConfig = plugin.getConfigManager().getSound(key);
        // A missing or disabled sound entry plays nothing; sounds are heard only by the given
        // player at their own position.
        if (soundConfig != null && soundConfig.enabled) {
            player.playSound(player.getLocation(), soundConfig.sound, soundConfig.volume, soundConfig.pitch);
        }
    }
}
