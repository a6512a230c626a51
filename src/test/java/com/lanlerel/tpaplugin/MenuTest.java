/*
 * Drives the plug-in's inventory menus by clicking slots. The confirm menu confirms on slot 15 and
 * cancels on slot 11. When one request waits, /tpaaccept without a name opens a single-request
 * menu with the sender's head on 13, accept on 15 and deny on 11. When two requests wait, it opens
 * a list of heads starting at slot 0. Each opened menu prints its title, then one line per filled
 * slot.
 */
package com.lanlerel.tpaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The confirm menu, the single-request menus and the pending list. */
class MenuTest extends HostTestBase {

    /**
     * These are the exact titles printed after "menu opened: ", and expect compares them whole.
     */
    private static final String TPA_MENU = "menu opened: \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b";
    private static final String TPAHERE_MENU = "menu opened: \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u029c\u1d07\u0280\u1d07 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b";
    private static final String LIST_MENU = "menu opened: \u1d18\u1d07\u0274\u1d05\u026a\u0274\u0262 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455";

    @BeforeEach
    void players() {
        run("join Steve", "join Alex", "join Bob");
    }

    @Test
    void cancelInTheConfirmMenuSendsNothing() {
        // Neither the shift-click on confirm nor the click on 11 may send anything: Alex ends with
        // no request and, by assertEquals, sees no other line.
        run("Steve /tpa Alex", "Steve click 15 shift", "Steve click 11");
        expect("Steve", "menu closed");
        run("Alex /tpaaccept");
        assertEquals(List.of(chat("no-pending-requests", "")), shown("Alex"));
    }

    @Test
    void clickInTheOwnInventoryPressesNoButton() {
        run("Steve /tpa Alex");
        // A click on slot 15 whose clicked inventory is a separate 36-slot one, not the menu, must
        // press nothing, so the slot number alone does not make a button.
        Inventory own = server.createInventory(null, 36, "Steve");
        ItemStack stone = new ItemStack(Material.STONE);
        stone.setItemMeta(stone.getItemMeta());
        var view = ((StandInPlayer) server.getPlayerExact("Steve")).getOpenView();
        server.callEvent(new InventoryClickEvent(view, 15, ClickType.LEFT, InventoryAction.PICKUP_ALL) {
            @Override public Inventory getClickedInventory() { return own; }
            @Override public ItemStack getCurrentItem() { return stone; }
        });
        assertTrue(shown("Alex").isEmpty(), "slot 15 of Steve's own inventory is not the confirm button");
    }

    @Test
    void singleRequestMenusAcceptAndDeny() {
        // One pending request opens the single menu with Steve's head at 13. Clicking the head
        // does nothing, and 15 accepts, moving Steve onto Alex at 0 64 0.
        run("Steve /tpa Alex", "Steve click 15", "Alex /tpaaccept");
        List<String> alex = expect("Alex", TPA_MENU);
        assertTrue(alex.stream().anyMatch(l -> l.startsWith("  slot 13: PLAYER_HEAD \"Steve\" | \u1d1b\u028f\u1d18\u1d07: TPA")), alex::toString);
        run("Alex click 13");
        assertTrue(shown("Alex").isEmpty(), "the head does nothing");
        run("Alex click 15", "wait 6");
        expect("Alex", chat("request-accepted-receiver", "Steve"), "menu closed");
        expect("Steve", "teleported to world 0.0 64.0 0.0");

        // A /tpahere request opens the menu with the other title, and slot 11 denies it.
        run("Bob /tpahere Alex", "Bob click 15", "Alex /tpaaccept", "Alex click 11");
        expect("Alex", TPAHERE_MENU, chat("request-denied-receiver", "Bob"), "menu closed");
        expect("Bob", chat("request-denied-sender", "Alex"));
    }

    @Test
    void pendingListLeftClickAcceptsRightClickDeniesAndReopens() {
        // The heads follow sending order: Steve, who asked first, is at slot 0 and Bob is at slot
        // 1.
        run("Steve /tpa Alex", "Steve click 15", "Bob /tpahere Alex", "Bob click 15", "Alex /tpaaccept");
        List<String> alex = expect("Alex", LIST_MENU);
        assertTrue(alex.stream().anyMatch(l -> l.startsWith("  slot 0: PLAYER_HEAD \"Steve\"")), alex::toString);
        assertTrue(alex.stream().anyMatch(l -> l.startsWith("  slot 1: PLAYER_HEAD \"Bob\"")), alex::toString);

        // A right click denies Bob and closes the menu, and after one step the list reopens
        // without him.
        run("Alex click 1 right", "wait 1");
        alex = expect("Alex", chat("request-denied-receiver", "Bob"), "menu closed", LIST_MENU);
        assertFalse(alex.stream().anyMatch(l -> l.contains("\"Bob\"")), alex::toString);

        // A left click accepts Steve, and with no request left the list stays closed.
        run("Alex click 0", "wait 6");
        alex = expect("Alex", chat("request-accepted-receiver", "Steve"), "menu closed");
        assertFalse(alex.contains(LIST_MENU), "no request is left to list");
        expect("Steve", "teleported to world 0.0 64.0 0.0");
    }
}
