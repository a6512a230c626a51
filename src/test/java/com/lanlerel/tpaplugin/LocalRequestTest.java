/*
 * Plays request exchanges between Steve and Alex through console lines and checks what each one is
 * shown. A request exists only after the sender clicks slot 15 of the menu that /tpa or /tpahere
 * opens, and the target then accepts it, denies it or lets it lapse. shown and expect consume a
 * player's lines, so each check sees only the output since the previous check for that player.
 */
package com.lanlerel.tpaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Requests between two players on one server, from /tpa to the teleport. */
class LocalRequestTest extends HostTestBase {

    @BeforeEach
    void players() {
        // Alex at 5 64 7 makes a teleport onto him show those coordinates, while Steve keeps the
        // join spot of 0 64 0.
        run("join Steve", "join Alex", "Alex move 5 64 7");
    }

    @Test
    void confirmedRequestReachesTheTargetWithButtons() {
        // /tpa alone only opens the confirm menu, and reading its title here also discards the
        // slot lines printed after it.
        run("Steve /tpa Alex");
        assertEquals("menu opened: \u1d1b\u1d18\u1d00 \u1d04\u1d0f\u0274\ua730\u026a\u0280\u1d0d", shown("Steve").get(0));
        assertTrue(shown("Alex").isEmpty(), "nothing is sent before Confirm");

        run("Steve click 15");
        expect("Steve", chat("tpa-sent", "Alex"), "sound: ENTITY_EXPERIENCE_ORB_PICKUP (volume 1.0, pitch 1.0)", "menu closed");
        List<String> alex = expect("Alex", chat("tpa-received", "Steve"), "sound: ENTITY_PLAYER_LEVELUP (volume 1.0, pitch 1.0)");
        // The buttons come as one chat line of [[label]](command) parts joined by " | ", with
        // accept first under the default order.
        assertTrue(alex.contains("chat: [[\u2714 \u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b]](/tpaaccept Steve) | [[\u2716 \u1d05\u1d07\u0274\u028f]](/tpadeny Steve)"), alex::toString);
    }

    @Test
    void acceptedTpaCountsDownAndMovesTheSenderToTheTarget() {
        run("Steve /tpa Alex", "Steve click 15", "Alex /tpaaccept Steve");
        expect("Alex", chat("request-accepted-receiver", "Steve"));
        expect("Steve", chat("request-accepted-sender", "Alex"));
        // With teleport-delay at 5 (see StartTest), four steps show the countdown but no teleport,
        // and two more finish it on Alex's 5.0 64.0 7.0.
        run("wait 4");
        List<String> steve = shown("Steve");
        assertTrue(steve.contains("chat: \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b\u026a\u0274\u0262 \u026a\u0274 5 \ua731\u1d07\u1d04\u1d0f\u0274\u1d05\u0455..."), steve::toString);
        assertFalse(steve.stream().anyMatch(l -> l.startsWith("teleported")), "not before the countdown ends");
        run("wait 2");
        expect("Steve", "teleported to world 5.0 64.0 7.0", chat("teleported", ""));
        assertTrue(shown("Alex").stream().noneMatch(l -> l.startsWith("teleported")));
    }

    @Test
    void acceptedTpaHereMovesTheTargetToTheSender() {
        // On /tpahere the target is the one who moves: Alex lands on Steve's -3 64 2 and Steve
        // stays put.
        run("Steve move -3 64 2", "Steve /tpahere Alex", "Steve click 15", "Alex /tpaaccept Steve", "wait 6");
        expect("Alex", "teleported to world -3.0 64.0 2.0");
        assertTrue(shown("Steve").stream().noneMatch(l -> l.startsWith("teleported")));
    }

    @Test
    void movingAwayOrTakingDamageCancelsTheCountdown() throws Exception {
        // A position of 0.5 floors to the same block 0,0, so this move keeps the countdown going,
        // while x 2 is a new block and cancels it.
        run("Steve /tpa Alex", "Steve click 15", "Alex /tpaaccept Steve", "wait 1", "Steve move 0.5 64 0.5", "wait 1");
        assertFalse(shown("Steve").contains(chat("teleport-cancelled-move", "")), "moving within the block");
        run("Steve move 2 64 0", "wait 6");
        List<String> steve = expect("Steve", chat("teleport-cancelled-move", ""), "sound: ENTITY_VILLAGER_NO (volume 1.0, pitch 1.0)");
        assertTrue(steve.stream().noneMatch(l -> l.startsWith("teleported")), steve::toString);

        // Alex pulls Steve with /tpahere, so the countdown is Steve's and his damage cancels it.
        run("Alex /tpahere Steve", "Alex click 15", "Steve /tpaaccept Alex", "wait 1", "Alex damage", "Steve damage");
        expect("Steve", chat("teleport-cancelled-damage", ""));
        run("wait 6");
        assertTrue(shown("Steve").stream().noneMatch(l -> l.startsWith("teleported")));

        configure("cancel-on-damage", false);
        // More than half a second of real time, rather than steps, passes before Alex's next
        // request, as in refusedRequestsAndBadInput.
        Thread.sleep(510);
        run("Alex /tpahere Steve", "Alex click 15", "Steve /tpaaccept Alex", "wait 1", "Steve damage", "wait 6");
        expect("Steve", "teleported to world 5.0 64.0 7.0");
    }

    @Test
    void deniedRequestTellsBothAndTeleportsNoOne() {
        run("Steve /tpa Alex", "Steve click 15", "Alex /tpadeny Steve", "wait 6");
        expect("Alex", chat("request-denied-receiver", "Steve"), "sound: ENTITY_VILLAGER_NO (volume 1.0, pitch 1.0)");
        List<String> steve = expect("Steve", chat("request-denied-sender", "Alex"));
        assertTrue(steve.stream().noneMatch(l -> l.startsWith("teleported")));
        run("Alex /tpaaccept Steve");
        expect("Alex", chat("no-pending-requests", ""));
    }

    @Test
    void unansweredRequestExpires() {
        // The 60th step expires the request, telling the sender and leaving nothing for Alex to
        // accept.
        run("Steve /tpa Alex", "Steve click 15", "wait 59");
        assertFalse(shown("Steve").contains(chat("request-expired", "Alex")));
        run("wait 1");
        expect("Steve", chat("request-expired", "Alex"), "sound: ENTITY_ITEM_BREAK (volume 1.0, pitch 1.0)");
        run("Alex /tpaaccept Steve");
        expect("Alex", chat("no-pending-requests", ""));
    }

    @Test
    void senderCancelsTheRequest() {
        run("Steve /tpa Alex", "Steve click 15", "Steve /tpacancel Alex");
        expect("Steve", chat("request-cancelled", "Alex"));
        // After the cancel, accepting or cancelling again finds nothing, and an unknown name gives
        // player-not-found.
        run("Alex /tpaaccept Steve", "Steve /tpacancel Alex", "Steve /tpacancel Nobody");
        expect("Alex", chat("no-pending-requests", ""));
        expect("Steve", chat("no-pending-requests", ""), chat("player-not-found", ""));
    }

    @Test
    void refusedRequestsAndBadInput() throws Exception {
        // The exact list also fixes the order. Without a name, /tpa and /tpacancel print their
        // usage with no prefix, while /tpaaccept and /tpadeny only report that nothing is pending.
        run("Steve /tpa", "Steve /tpa Nobody", "Steve /tpa Steve", "Steve /tpaaccept", "Steve /tpadeny", "Steve /tpacancel");
        assertEquals(List.of("chat: /tpa <player>", chat("player-not-found", ""), chat("cannot-tpa-yourself", ""),
                chat("no-pending-requests", ""), chat("no-pending-requests", ""), "chat: /tpacancel <player>"), shown("Steve"));

        run("Steve /tpa Alex", "Steve click 15");
        Thread.sleep(510);
        run("Steve /tpahere Alex", "Steve click 15");
        // The /tpa to Alex that is still pending makes the confirmed /tpahere be refused.
        expect("Steve", chat("already-have-request", ""));

        run("Alex /tpareload");
        expect("Alex", chat("no-permission", ""));

        List<String> said = new ArrayList<>();
        // This sender is not a player and holds every permission, so only the sender type can
        // explain a refusal.
        CommandSender console = new CommandSender() {
            @Override public void sendMessage(String message) { said.add(message); }
            @Override public String getName() { return "CONSOLE"; }
            @Override public boolean hasPermission(String name) { return true; }
        };
        for (String name : List.of("tpa", "tpaaccept", "tpacancel", "tpatoggle")) {
            PluginCommand command = TPAPlugin.getInstance().getCommand(name);
            // Each executor is called directly and must return true, and each sends one refusal.
            assertTrue(command.getExecutor().onCommand(console, command, name, new String[] {"Alex"}));
        }
        assertEquals(Collections.nCopies(4, "Only players can use this command."), said);
    }
}
