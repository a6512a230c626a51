package com.lanlerel.tpaplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the plug-in on the stand-in server, as the console host does, and keeps what it prints. */
abstract class HostTestBase {

    @TempDir
    Path dir;
    final List<String> out = new CopyOnWriteArrayList<>();
    StandInServer server;
    private boolean stopped;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir.toFile(), out::add);
    }

    @AfterEach
    void stopServer() {
        if (!stopped) server.stop();
    }

    /** Runs console lines; "wait" steps the ticks at once. */
    void run(String... lines) {
        for (String line : lines) {
            if (!server.perform(line)) stopped = true;
        }
    }

    /** Everything shown to the player since the last call, without the "[name] " in front. */
    List<String> shown(String player) {
        List<String> lines = out.stream().filter(l -> l.startsWith("[" + player + "] "))
                .map(l -> l.substring(player.length() + 3)).toList();
        out.removeIf(l -> l.startsWith("[" + player + "] "));
        return lines;
    }

    /** The configured message as a player sees it in chat, with "{player}" filled in. */
    static String chat(String key, String player) {
        var config = TPAPlugin.getInstance().getConfigManager();
        return "chat: " + (config.getPrefix() + config.getMessage(key)).replaceAll("\u00a7.", "").replace("{player}", player);
    }

    /** Asserts that the player was shown each line since the last call, and returns all that was shown. */
    List<String> expect(String player, String... lines) {
        List<String> seen = shown(player);
        for (String line : lines) {
            assertTrue(seen.contains(line), () -> player + " was not shown \"" + line + "\" but " + seen);
        }
        return seen;
    }

    /** Sets a value in config.yml and reloads it, as a server owner editing the file would. */
    void configure(String path, Object value) throws IOException {
        File file = dataFolder().resolve("config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        TPAPlugin.getInstance().getConfigManager().reloadConfig();
    }

    Path dataFolder() {
        return dir.resolve("plugins/TPAPlugin");
    }
}
