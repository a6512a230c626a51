/* Stand-in for the Paper API, written for the stand-in server in stubs/; not part of the plug-in jar. */
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_ENDERMAN_TELEPORT, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_ITEM_BREAK,
    ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO
}
