package com.lanlerel.tpaplugin.models;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Represents a TPA request awaiting sender confirmation.
 * The target may be on this server or on another server; in the latter
 * case only the target's name and server are known.
 */
public class PendingConfirm {

    private final UUID senderUUID;
    private final String senderName;
    private final String targetName;
    private final UUID targetUUID;   // null for cross-server
    private final String targetServer; // non-null only for cross-server
    private final RequestType type;

    /** Same-server pending confirm. */
    public PendingConfirm(Player sender, Player target, RequestType type) {
        this.senderUUID = sender.getUniqueId();
        this.senderName = sender.getName();
        this.targetName = target.getName();
        this.targetUUID = target.getUniqueId();
        this.targetServer = null;
        this.type = type;
    }

    /** Cross-server pending confirm. */
    public PendingConfirm(Player sender, String targetName, String targetServer, RequestType type) {
        this.senderUUID = sender.getUniqueId();
        this.senderName = sender.getName();
        this.targetName = targetName;
        this.targetUUID = null;
        this.targetServer = targetServer;
        this.type = type;
    }

    /**
     * Cross-server is decided only by targetServer. The same-server constructor always sets it to
     * null.
     */
    public boolean isCrossServer()    { return targetServer != null; }

    public UUID getSenderUUID()       { return senderUUID; }
    public String getSenderName()     { return senderName; }
    /**
     * Null while the sender is offline, because Bukkit.getPlayer only finds online players.
     */
    public Player getSender()         { return Bukkit.getPlayer(senderUUID); }
    public String getTargetName()     { return targetName; }
    public UUID getTargetUUID()       { return targetUUID; }
    public String getTargetServer()   { return targetServer; }
    /**
     * Always null for a cross-server confirm. For a same-server confirm it is null once the target
     * goes offline.
     */
    public Player getTarget()         { return targetUUID != null ? Bukkit.getPlayer(targetUUID) : null; }
    public RequestType getType()      { return type; }
}
