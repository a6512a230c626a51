/*
 * Records a teleport request between two players at the moment it is made: both UUIDs and names,
 * the request type, the creation time in milliseconds and an expiry in seconds. The expiry is read
 * once from the config manager. Player objects are looked up by UUID on each call and can be null
 * once a player is offline. Remaining time and expiry are worked out from the current clock on
 * every call.
 */
package com.lanlerel.tpaplugin.models;

import com.lanlerel.tpaplugin.TPAPlugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TPARequest {

    private final UUID requesterUUID;
    private final UUID targetUUID;
    private final String requesterName;
    private final String targetName;
    private final RequestType type;
    private final long createdTime;
    /**
     * Seconds, fixed at construction, so a later config change does not affect requests already
     * made.
     */
    private final int expireTime;

    public TPARequest(Player requester, Player target, RequestType type, TPAPlugin plugin) {
        this.requesterUUID = requester.getUniqueId();
        this.targetUUID = target.getUniqueId();
        this.requesterName = requester.getName();
        this.targetName = target.getName();
        this.type = type;
        this.createdTime = System.currentTimeMillis();
        this.expireTime = plugin.getConfigManager().getRequestExpireTime();
    }

    public UUID getRequesterUUID() {
        return requesterUUID;
    }

    public UUID getTargetUUID() {
        return targetUUID;
    }

    public Player getRequester() {
        return Bukkit.getPlayer(requesterUUID);
    }

    public Player getTarget() {
        return Bukkit.getPlayer(targetUUID);
    }

    public String getRequesterName() {
        return requesterName;
    }

    public String getTargetName() {
        return targetName;
    }

    public RequestType getType() {
        return type;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /** Seconds remaining until this request expires. */
    public int getTimeLeft() {
        // Integer division truncates toward zero. With an expiry of 60 and 59.9 s elapsed, elapsed
        // is 59 and 1 is returned; at 60.0 s it returns 0. The result never goes below 0.
        long elapsed = (System.currentTimeMillis() - createdTime) / 1000;
        return (int) Math.max(0, expireTime - elapsed);
    }

    public boolean isExpired() {
        // An expiry set to 0 or less makes a request expired as soon as it is created.
        return getTimeLeft() <= 0;
    }
}
