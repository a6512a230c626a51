/*
 * Checks that enabling the plug-in alone writes config.yml with its defaults, four menu files
 * under GUI and a playerdata folder, and that /tpaconfirmtoggle flips back and forth.
 */
package com.lanlerel.tpaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartTest extends HostTestBase {

    @Test
    void startWritesConfigAndMenusAndConfirmToggleFlips() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        assertEquals(5, config.getInt("teleport-delay"));
        assertEquals("/tpaaccept {player}", config.getString("click.accept.command"));
        assertEquals("ENTITY_VILLAGER_NO", config.getString("sounds.tpa_deny.sound"));
        for (String gui : List.of("tpa.yml", "tpahere.yml", "tpaaccept.yml", "tpa-confirm.yml")) {
            assertTrue(Files.exists(dataFolder().resolve("GUI").resolve(gui)), gui);
        }
        assertTrue(Files.isDirectory(dataFolder().resolve("playerdata")));

        // The confirm menu starts on: the first toggle disables it and the second enables it
        // again.
        run("join Steve", "Steve /tpaconfirmtoggle", "Steve /tpaconfirmtoggle");
        assertEquals(List.of(chat("tpa-confirm-disabled", ""), chat("tpa-confirm-enabled", "")), shown("Steve"));
    }
}
