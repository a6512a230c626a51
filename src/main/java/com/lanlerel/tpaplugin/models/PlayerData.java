/*
 * Holds one player's four request switches, keyed by UUID. Both request types start on and both
 * auto-accept flags start off, the Java default for boolean.
 */
package com.lanlerel.tpaplugin.models;

import java.util.UUID;

/**
 * One player's request settings: both request types are accepted and nothing is auto-accepted
 * until the player changes it.
 */
public class PlayerData {

    private final UUID uuid;
    private boolean tpaEnabled = true;
    private boolean tpaHereEnabled = true;
    private boolean autoAcceptTpa;
    private boolean autoAcceptTpaHere;

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean isTpaEnabled() { return tpaEnabled; }
    public void setTpaEnabled(boolean tpaEnabled) { this.tpaEnabled = tpaEnabled; }
    public boolean isTpaHereEnabled() { return tpaHereEnabled; }
    public void setTpaHereEnabled(boolean tpaHereEnabled) { this.tpaHereEnabled = tpaHereEnabled; }
    public boolean isAutoAcceptTpa() { return autoAcceptTpa; }
    public void setAutoAcceptTpa(boolean autoAcceptTpa) { this.autoAcceptTpa = autoAcceptTpa; }
    public boolean isAutoAcceptTpaHere() { return autoAcceptTpaHere; }
    public void setAutoAcceptTpaHere(boolean autoAcceptTpaHere) { this.autoAcceptTpaHere = autoAcceptTpaHere; }
}
