/* Stand-in for the Paper API, written for the stand-in server in stubs/; not part of the plug-in jar. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancelled;

    /** A click on a slot of the view's top inventory. */
    public InventoryClickEvent(InventoryView view, int slot, ClickType click, InventoryAction action) {
        this.view = view;
        this.slot = slot;
        this.click = click;
        this.action = action;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public InventoryView getView() { return view; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public Inventory getClickedInventory() { return view.getTopInventory(); }
    public ItemStack getCurrentItem() { return view.getTopInventory().getItem(slot); }
    public int getSlot() { return slot; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
