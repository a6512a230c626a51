/*
 * Blocks item movement in any view whose top inventory is held by a TPAGUIHolder, and turns clicks
 * on configured GUI slots into teleport-request actions. A click first passes a chain of filters:
 * the clicker must be a player, shift, hotkey and move-to-other-inventory clicks are cancelled,
 * and only clicks in the top inventory on an item with meta reach the handler for the holder's
 * type. The confirm and single-request handlers match the slot against slot numbers from the GUI
 * config. The accept-list handler finds the requester from the skull's owner, tries a local
 * request before a cross-server one, and reopens the list if requests remain.
 */
package com.lanlerel.tpaplugin.listeners;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.holders.TPAGUIHolder;
import com.lanlerel.tpaplugin.managers.RequestManager;
import com.lanlerel.tpaplugin.models.TPARequest;
import com.lanlerel.tpaplugin.utils.SchedulerUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Handles clicks and drags inside TPAGUIHolder inventories.
 *
 * Shift-clicks, hotkeys and moves to the other inventory are always cancelled,
 * and plain clicks are cancelled when they land in the GUI itself.
 */
public class GUIListener implements Listener {

    /**
     * Source of the GUI config sections and the RequestManager used by every handler.
     */
    private final TPAPlugin plugin;

    public GUIListener(TPAPlugin plugin) { this.plugin = plugin; }
    public void rebuildTitleCache() {}

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored and left uncancelled.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory top = event.getView().getTopInventory();
        InventoryHolder holder = top.getHolder();
        // The top inventory's holder decides, so clicks in the player's own inventory while a GUI
        // is open still reach the filters below.
        if (!(holder instanceof TPAGUIHolder ourHolder)) return;

        // Shift-clicks, hotkeys and moves to the other inventory are blocked
        // wherever they happen, so nothing can be moved into the GUI
        if (event.getClick().isShiftClick()
                || event.getClick().isKeyboardClick()
                || event.getAction().toString().contains("MOVE_TO_OTHER_INVENTORY")) {
            event.setCancelled(true);
            return;
        }

        // For non-shift clicks: cancel if it's in the top GUI inventory; clicks in the player's
        // own inventory are left alone and trigger no GUI action
        if (event.getClickedInventory() == top) {
            event.setCancelled(true);
        } else {
            return;
        }

        // Empty slots and items without meta stop here after the cancel above, so the click is
        // blocked but triggers nothing.
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;

        // Holder types not listed fall to the default branch: the click stays cancelled and no
        // action runs.
        switch (ourHolder.getType()) {
            case CONFIRM      -> handleConfirm(player, event.getSlot());
            case SINGLE_TPA,
                 SINGLE_TPAHERE -> handleSingleRequest(player, event.getSlot(), ourHolder);
            case ACCEPT_LIST  -> handleAcceptList(player, clicked, event.isLeftClick());
            default -> { }
        }
    }

    // Cancel drags that touch any slot in the top (GUI) inventory
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof TPAGUIHolder)) return;
        // Raw slots number the top inventory first, so with a 27-slot GUI raw slots 0–26 are GUI
        // slots and 30 is in the player's inventory.
        int topSize = top.getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // ── Confirm GUI ───────────────────────────────────────────────────────────

    private void handleConfirm(Player player, int slot) {
        // Slots are read from the confirm GUI config on each click; a click on any other slot does
        // nothing and the GUI stays open.
        int confirmSlot = plugin.getGUIManager().getTPAConfirmGUI().getInt("confirm.slot");
        int denySlot    = plugin.getGUIManager().getTPAConfirmGUI().getInt("deny.slot");
        if (slot == confirmSlot) {
            plugin.getRequestManager().confirmPending(player);
            player.closeInventory();
        } else if (slot == denySlot) {
            plugin.getRequestManager().cancelPendingSilent(player);
            player.closeInventory();
        }
    }

    // ── Single-request GUI ────────────────────────────────────────────────────

    private void handleSingleRequest(Player player, int slot, TPAGUIHolder holder) {
        // TPAHERE and TPA GUIs keep separate configs, so each reads its own accept and deny slots.
        boolean isHere = holder.getType() == TPAGUIHolder.Type.SINGLE_TPAHERE;
        int acceptSlot = isHere
                ? plugin.getGUIManager().getTPAHereGUI().getInt("items.accept.slot")
                : plugin.getGUIManager().getTPAGUI().getInt("items.accept.slot");
        int denySlot = isHere
                ? plugin.getGUIManager().getTPAHereGUI().getInt("items.deny.slot")
                : plugin.getGUIManager().getTPAGUI().getInt("items.deny.slot");

        // If the config gives both buttons the same slot, that slot counts as accept.
        if (slot != acceptSlot && slot != denySlot) return;
        boolean accept = slot == acceptSlot;
        String requesterName = holder.getRequesterName();

        // Cross-server requests are handled by requester name alone, with no local Player lookup.
        if (holder.isCrossServer()) {
            if (accept) plugin.getRequestManager().acceptCrossServerRequest(player, requesterName);
            else        plugin.getRequestManager().denyCrossServerRequest(player, requesterName);
        } else {
            // For a local request, an offline requester or a request that no longer exists closes
            // the GUI without any action.
            Player requester = plugin.getServer().getPlayerExact(requesterName);
            if (requester == null) { player.closeInventory(); return; }
            TPARequest request = plugin.getRequestManager().getRequestFromPlayer(player, requester);
            if (request == null)  { player.closeInventory(); return; }
            if (accept) plugin.getRequestManager().acceptRequest(player, request);
            else        plugin.getRequestManager().denyRequest(player, request);
        }
        player.closeInventory();
    }

    // ── Accept-list GUI ───────────────────────────────────────────────────────

    private void handleAcceptList(Player player, ItemStack item, boolean acceptOnLeftClick) {
        // The requester is taken from the skull's owner. Non-skull items, or skulls with no owner,
        // are ignored. A cross-server sender who never joined this server has no name here, so
        // the name is taken from the cross-server request with the owner's UUID.
        if (!(item.getItemMeta() instanceof SkullMeta meta)) return;
        if (meta.getOwningPlayer() == null) return;
        String requesterName = meta.getOwningPlayer().getName();
        if (requesterName == null) {
            String ownerId = String.valueOf(meta.getOwningPlayer().getUniqueId());
            for (RequestManager.CrossServerRequest r : plugin.getRequestManager().getCrossServerRequests(player)) {
                // There is no break, so if several requests share the UUID, the last match gives
                // the name.
                if (r.senderUUID.equals(ownerId)) requesterName = r.senderName;
            }
        }
        // With no name from the skull or the cross-server list, the click is ignored and the list
        // stays open.
        if (requesterName == null) return;

        // A local request is tried first; an online requester with no local request falls through
        // to the cross-server lookup by the same name.
        Player requester = plugin.getServer().getPlayerExact(requesterName);
        if (requester != null) {
            TPARequest request = plugin.getRequestManager().getRequestFromPlayer(player, requester);
            if (request != null) {
                if (acceptOnLeftClick) plugin.getRequestManager().acceptRequest(player, request);
                else                   plugin.getRequestManager().denyRequest(player, request);
                player.closeInventory();
                // The list is closed first, then reopened with the requests that remain.
                reopenIfRemaining(player);
                return;
            }
        }

        RequestManager.CrossServerRequest cross =
                plugin.getRequestManager().getCrossServerRequestFrom(player, requesterName);
        // If neither kind of request is found, nothing runs and the list stays open.
        if (cross != null) {
            if (acceptOnLeftClick)
                plugin.getRequestManager().acceptCrossServerRequest(player, requesterName);
            else
                plugin.getRequestManager().denyCrossServerRequest(player, requesterName);
            player.closeInventory();
            reopenIfRemaining(player);
        }
    }

    private void reopenIfRemaining(Player player) {
        // The list is reopened if either local or cross-server requests remain.
        boolean hasLocal = !plugin.getRequestManager().getReceivedRequests(player).isEmpty();
        boolean hasCross = !plugin.getRequestManager().getCrossServerRequests(player).isEmpty();
        // The reopen is scheduled 2 ticks later on the player's entity scheduler, not run inside
        // the click handler where the inventory was just closed.
        if (hasLocal || hasCross)
            SchedulerUtil.runEntityLater(plugin, player,
                    () -> plugin.getGUIManager().openTPAAcceptGUI(player), 2L);
    }
}
