/* Stand-in for the Paper API, written for the stand-in server in stubs/; not part of the plug-in jar. */
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), PLAYER_HEAD(false), LIME_STAINED_GLASS_PANE(true), RED_STAINED_GLASS_PANE(true);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
}
