/*
 * Checks per-player settings: the toggle commands, the request rules they change, their yml files
 * under playerdata named by UUID, and the tpa placeholders, along with edits to config.yml. STATUS
 * is read through a "papi" console line, whose reply shows each placeholder filled in. %tpa_other%
 * stays as written because nothing gives it a value.
 */
package com.lanlerel.tpaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Player settings, their files and placeholders, and what config.yml changes. */
class SettingsTest extends HostTestBase {

    /**
     * The values come in this order: TPA on, TPAHERE on, TPA auto, TPAHERE auto, pending count and
     * confirm menu.
     */
    private static final String STATUS = "papi %tpa_tpastatus% %tpa_tpaherestatus% %tpa_tpautostatus% "
            + "%tpa_tpahereautostatus% %tpa_pendingrequests% %tpa_confirmmenustatus% %tpa_other%";

    @BeforeEach
    void players() {
        run("join Steve", "join Alex", "join Bob");
    }

    @Test
    void togglesRefuseRequests() {
        // /tpatoggle turns off only /tpa: Steve's /tpa is refused, but his /tpahere still opens
        // the menu.
        run("Alex /tpatoggle", "Steve /tpa Alex", "Steve /tpahere Alex");
        expect("Alex", chat("tpa-toggled-off", ""));
        List<String> steve = expect("Steve", chat("tpa-disabled", "Alex"));
        assertTrue(steve.stream().anyMatch(l -> l.startsWith("menu opened")), "TPAHERE is still allowed");

        // A second /tpatoggle turns /tpa back on.
        run("Alex /tpaheretoggle", "Bob /tpahere Alex", "Alex /tpatoggle", "Bob /tpa Alex");
        expect("Alex", chat("tpahere-toggled-off", ""), chat("tpa-toggled-on", ""));
        List<String> bob = expect("Bob", chat("tpahere-disabled", "Alex"));
        assertTrue(bob.stream().anyMatch(l -> l.startsWith("menu opened")), "TPA is allowed again");
    }

    @Test
    void autoAcceptAndConfirmMenuOff() {
        // Alex's /tpauto accepts Steve's /tpa at once. With Steve's confirm menu off, the request
        // is sent without a click, so six steps later Steve stands on Alex.
        run("Alex /tpauto", "Steve /tpaconfirmtoggle", "Steve /tpa Alex", "wait 6");
        expect("Alex", chat("tpauto-enabled", ""), chat("request-accepted-receiver", "Steve"));
        List<String> steve = expect("Steve", chat("tpa-sent", "Alex"), "teleported to world 0.0 64.0 0.0");
        assertFalse(steve.stream().anyMatch(l -> l.startsWith("menu opened")), "no confirm menu when it is off");

        // /tpauto does not cover /tpahere, which needs /tpahereauto.
        run("Bob /tpahere Alex", "Bob click 15", "wait 1");
        assertFalse(shown("Alex").contains(chat("request-accepted-receiver", "Bob")), "TPAHERE is not auto-accepted");
        run("Alex /tpadeny", "Alex /tpahereauto", "Alex /tpauto");
        expect("Alex", chat("tpahereauto-enabled", ""), chat("tpauto-disabled", ""));
    }

    @Test
    void settingsAreSavedOnQuitAndStopAndReadBack() throws Exception {
        String alexId = Bukkit.getPlayerExact("Alex").getUniqueId().toString();
        // Quitting saves Alex's settings to a file named by his UUID.
        run("Alex /tpatoggle", "Alex /tpauto", "quit Alex", "wait 0");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFolder().resolve("playerdata/" + alexId + ".yml").toFile());
        // The default of true makes a missing key fail rather than pass.
        assertFalse(saved.getBoolean("tpa-enabled", true));
        assertTrue(saved.getBoolean("auto-accept-tpa"));
        assertFalse(saved.getBoolean("auto-accept-tpahere"));
        shown("Alex");

        run("join Alex", "Alex " + STATUS);
        // Rejoining reads the file back: TPA is OFF and TPA auto is ON, with the rest at their
        // defaults.
        assertEquals(List.of("papi: OFF ON ON OFF 0 ON %tpa_other%"), shown("Alex"));

        // A file holding only the single key auto-accept is written under Carl's offline UUID
        // before he joins. It turns on both auto-accepts, so Steve's request is accepted at once.
        File legacy = dataFolder().resolve("playerdata/" + Bukkit.getOfflinePlayer("Carl").getUniqueId() + ".yml").toFile();
        Files.writeString(legacy.toPath(), "auto-accept: true\n");
        run("join Carl", "Carl " + STATUS, "Steve /tpa Carl", "Steve click 15");
        expect("Carl", "papi: ON ON ON ON 0 ON %tpa_other%", chat("request-accepted-receiver", "Steve"));

        // Bob's pending count of 1 comes from Alex's request. "stop" saves Bob's file and makes
        // run mark the server stopped, so it is not stopped again after the test.
        run("Bob /tpaheretoggle", "Bob /tpaconfirmtoggle", "Alex /tpa Bob", "Alex click 15");
        run("Bob " + STATUS, "stop");
        expect("Bob", "papi: ON OFF OFF OFF 1 OFF %tpa_other%");
        String bobId = Bukkit.getOfflinePlayer("Bob").getUniqueId().toString();
        saved = YamlConfiguration.loadConfiguration(dataFolder().resolve("playerdata/" + bobId + ".yml").toFile());
        assertFalse(saved.getBoolean("tpahere-enabled", true));
    }

    @Test
    void reloadPicksUpAnEditedMessage() throws Exception {
        File file = dataFolder().resolve("config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("messages.tpa-sent", "&aOff you go to {player}");
        config.save(file);
        // Editing the file changes nothing until /tpareload. The &a color code then does not
        // appear in what Steve sees, and the action bar shows the text without the prefix.
        run("op Steve", "Steve /tpareload", "Steve /tpa Alex", "Steve click 15");
        expect("Steve", chat("config-reloaded", ""), "chat: [\u2726\u1d1b\u1d18\u1d00\u2726] Off you go to Alex", "action bar: Off you go to Alex");
    }

    @Test
    void actionBarsButtonOrderAndSoundsFollowTheConfig() throws Exception {
        // Each configure call reloads the config. An empty action-bar text sends no action bar,
        // DENY-ACCEPT swaps the buttons, and a lower-case sound name given as a plain string
        // instead of a section still plays.
        configure("actionbar.tpa-sent", "&eSent to {player}");
        configure("actionbar.tpa-received", "");
        configure("click.button-order", "DENY-ACCEPT");
        configure("sounds.tpa_request_sent", "entity_villager_no");
        configure("sounds.tpa_request_received.enabled", false);
        run("Steve /tpa Alex", "Steve click 15");
        expect("Steve", "action bar: Sent to Alex", "sound: ENTITY_VILLAGER_NO (volume 1.0, pitch 1.0)");
        List<String> alex = shown("Alex");
        assertTrue(alex.contains("chat: [[\u2716 \u1d05\u1d07\u0274\u028f]](/tpadeny Steve) | [[\u2714 \u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b]](/tpaaccept Steve)"), alex::toString);
        assertFalse(alex.stream().anyMatch(l -> l.startsWith("action bar") || l.startsWith("sound")), alex::toString);
    }
}
