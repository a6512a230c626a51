/* Stand-in for the Paper API, written for the stand-in server in stubs/; not part of the plug-in jar. */
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT;

    public boolean isLeftClick() { return this != RIGHT; }
    public boolean isShiftClick() { return this == SHIFT_LEFT; }
    public boolean isKeyboardClick() { return false; }
}
