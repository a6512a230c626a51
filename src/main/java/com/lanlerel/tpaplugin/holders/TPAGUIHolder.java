package com.lanlerel.tpaplugin.holders;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as one of this plugin's GUIs and tells GUIListener which GUI it is and, for
 * a single-request GUI, whose request it shows.
 */
public class TPAGUIHolder implements InventoryHolder {

    public enum Type {
        CONFIRM,
        SINGLE_TPA,
        SINGLE_TPAHERE,
        ACCEPT_LIST
    }

    private final Type type;
    private final String requesterName;
    private final boolean crossServer;

    public TPAGUIHolder(Type type) {
        this(type, null, false);
    }

    public TPAGUIHolder(Type type, String requesterName, boolean crossServer) {
        this.type = type;
        this.requesterName = requesterName;
        this.crossServer = crossServer;
    }

    public Type getType() { return type; }
    public String getRequesterName() { return requesterName; }
    public boolean isCrossServer() { return crossServer; }

    /**
     * The inventory is created after its holder and never stored here; GUIs are recognised by the
     * holder alone.
     */
    @Override
    public Inventory getInventory() { return null; }
}
