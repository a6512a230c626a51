/*
 * Loads config.yml from the plugin's data folder, copying the bundled resource when the file is
 * absent, then writes any missing default keys back to disk and precomputes colorized messages,
 * the prefix and parsed sound settings. The constructor runs loadConfig, so every getter sees a
 * loaded configuration, and reloadConfig later swaps in a fresh read of the same file and rebuilds
 * the caches. Messages, prefix and sounds come from those caches, while every other getter reads
 * the live FileConfiguration on each call with its own fallback default. Edits made through
 * getConfig reach the non-cached getters at once but cached values only after the next load or
 * reload.
 */
package com.lanlerel.tpaplugin.managers;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.utils.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    
    /**
     * Supplies the data folder, the bundled config resource and the logger used below.
     */
    private final TPAPlugin plugin;
    /**
     * Assigned in loadConfig and reused by saveConfig and reloadConfig, so those two depend on
     * loadConfig having run first, which the constructor guarantees.
     */
    private File configFile;
    /**
     * Replaced wholesale on every load or reload rather than mutated, so anyone holding an old
     * reference from getConfig keeps reading the previous contents.
     */
    private FileConfiguration config;

    // Caches for frequently accessed values
    private final Map<String, String> messageCache = new HashMap<>();
    /**
     * Holds only entries whose sound name resolved to a Sound constant, keyed by the child name
     * under sounds, such as tpa_accept.
     */
    private final Map<String, SoundConfig> soundCache = new HashMap<>();
    /**
     * Colorized once per build; stays as the colorized empty string when messages.prefix is
     * absent.
     */
    private String cachedPrefix;

    // Sound configuration class for caching
    public static class SoundConfig {
        /**
         * Stored even when false, so a present cache entry does not by itself mean the sound
         * should play; callers must check this flag.
         */
        public final boolean enabled;
        public final Sound sound;
        public final float volume;
        public final float pitch;

        public SoundConfig(boolean enabled, Sound sound, float volume, float pitch) {
            this.enabled = enabled;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    /**
     * Loading here means an instance is never observable without config, configFile and the caches
     * populated.
     */
    public ConfigManager(TPAPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Steps run in a fixed order: ensure the folder, ensure the file, read it, merge defaults,
     * persist only if something was added, then build caches from the merged result.
     */
    public void loadConfig() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // Runs only when the file is missing, and the false flag additionally keeps an
            // existing file from being overwritten.
            plugin.saveResource("config.yml", false);
        }

        // The in-memory config now mirrors the file exactly; defaults are merged into this object
        // next, not into a separate defaults layer.
        config = YamlConfiguration.loadConfiguration(configFile);

        // Apply defaults for any missing options (merges new keys into existing configs)
        int added = applyDefaults();
        // Skipping the save when nothing was added avoids rewriting the user's file on every
        // startup.
        if (added > 0) {
            plugin.getLogger().info("Added " + added + " missing config option(s) to config.yml");
            saveConfig();
        }

        // Built last so the caches include default messages and sounds that were just merged in.
        buildCaches();
    }

    /**
     * Build caches for frequently accessed values
     * Called after loading or reloading config
     */
    private void buildCaches() {
        // Clear old caches
        messageCache.clear();
        // Both maps are emptied first so keys removed from the file do not survive a reload.
        soundCache.clear();

        // Cache prefix
        cachedPrefix = ColorUtil.colorize(config.getString("messages.prefix", ""));

        // Cache all messages
        if (config.getConfigurationSection("messages") != null) {
            // Only direct children of messages are visited, because getKeys(false) does not
            // descend into nested sections.
            for (String key : config.getConfigurationSection("messages").getKeys(false)) {
                if (!key.equals("prefix")) { // Skip prefix, it's cached separately
                    // The cache key drops the messages. prefix, so getMessage("tpa-sent") finds
                    // the entry read from messages.tpa-sent.
                    String raw = config.getString("messages." + key, "");
                    messageCache.put(key, ColorUtil.colorize(raw));
                }
            }
        }

        // Cache all sounds
        if (config.getConfigurationSection("sounds") != null) {
            // A sound may be written either as a section with its own settings or as a bare name;
            // each child is tested for which form it uses.
            for (String key : config.getConfigurationSection("sounds").getKeys(false)) {
                // Section form: missing sub-keys default to enabled true, volume 1.0 and pitch
                // 1.0.
                if (config.isConfigurationSection("sounds." + key)) {
                    // New format with enabled, sound, volume, pitch
                    boolean enabled = config.getBoolean("sounds." + key + ".enabled", true);
                    String soundName = config.getString("sounds." + key + ".sound");
                    // Doubles are narrowed to float because SoundConfig stores floats; for example
                    // a configured pitch of 1.5 becomes 1.5f.
                    float volume = (float) config.getDouble("sounds." + key + ".volume", 1.0);
                    float pitch = (float) config.getDouble("sounds." + key + ".pitch", 1.0);

                    // A missing name or the word none in any letter case leaves the key out of the
                    // cache, so getSound returns null for it.
                    if (soundName != null && !soundName.equalsIgnoreCase("none")) {
                        try {
                            // Upper-casing lets lowercase names in the file resolve; a name that
                            // matches no constant throws IllegalArgumentException and the key is
                            // skipped without logging.
                            Sound sound = Sound.valueOf(soundName.toUpperCase());
                            soundCache.put(key, new SoundConfig(enabled, sound, volume, pitch));
                        } catch (IllegalArgumentException e) {
                            // Invalid sound name - skip
                        }
                    }
                } else {
                    // Old format - just sound name
                    String name = config.getString("sounds." + key);
                    // Bare-name form: for example sounds.click set to ui_button_click becomes
                    // UI_BUTTON_CLICK with enabled true and volume and pitch both 1.0.
                    if (name != null && !name.equalsIgnoreCase("none")) {
                        try {
                            soundCache.put(key, new SoundConfig(true, Sound.valueOf(name.toUpperCase()), 1.0f, 1.0f));
                        } catch (IllegalArgumentException e) {
                            // Invalid sound name - skip
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 1 or 0 so applyDefaults can sum how many keys it wrote; an existing value, whatever
     * its type, is never replaced.
     */
    private int addIfMissing(String path, Object value) {
        if (!config.contains(path)) {
            config.set(path, value);
            return 1;
        }
        return 0;
    }

    /**
     * Each call writes only into the in-memory config; the returned total decides in loadConfig
     * whether the file is saved.
     */
    private int applyDefaults() {
        int added = 0;

        // General
        added += addIfMissing("teleport-delay", 5);
        added += addIfMissing("request-expire-time", 60);
        added += addIfMissing("cancel-on-move", true);
        added += addIfMissing("cancel-on-damage", true);

        // Proxy
        added += addIfMissing("proxy.enabled", false);
        // Written as an empty YAML list, so getServerBlacklist yields an empty list until entries
        // are added.
        added += addIfMissing("proxy.server-blacklist", Collections.emptyList());

        // Redis
        added += addIfMissing("redis.enabled", false);
        added += addIfMissing("redis.host", "localhost");
        added += addIfMissing("redis.port", 6379);
        added += addIfMissing("redis.password", "");
        added += addIfMissing("redis.server-name", "server-1");

        // World Aliases
        added += addIfMissing("world-aliases.world", "Overworld");
        added += addIfMissing("world-aliases.afk3", "AFK AREA");
        added += addIfMissing("world-aliases.world_nether", "Nether");
        added += addIfMissing("world-aliases.world_the_end", "The End");

        // Server Aliases
        added += addIfMissing("server-aliases.lobby", "Lobby");
        added += addIfMissing("server-aliases.survival", "Survival");

        // Messages
        added += addIfMissing("messages.prefix", "&8[&9\u2726&b\u1d1b\u1d18\u1d00&5\u2726&8] &r");
        added += addIfMissing("messages.tpa-sent", "&b\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b \ua731\u1d07\u0274\u1d1b \u1d1b\u1d0f &9{player}&b.");
        added += addIfMissing("messages.tpa-received", "&9{player} &b\u029c\u1d00\u0455 \ua731\u1d07\u0274\u1d1b \u028f\u1d0f\u1d1c \u1d00 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b.");
        added += addIfMissing("messages.tpahere-sent", "&b\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b-\u029c\u1d07\u0280\u1d07 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b \ua731\u1d07\u0274\u1d1b \u1d1b\u1d0f &9{player}&b.");
        added += addIfMissing("messages.tpahere-received", "&9{player} &b\u1d21\u1d00\u0274\u1d1b\u0455 \u028f\u1d0f\u1d1c \u1d1b\u1d0f \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u1d1b\u1d0f \u1d1b\u029c\u1d07\u1d0d.");
        added += addIfMissing("messages.request-accepted-receiver", "&b\u028f\u1d0f\u1d1c \u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b\u1d07\u1d05 &9{player}&b'\u0455 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b.");
        added += addIfMissing("messages.request-accepted-sender", "&9{player} &b\u029c\u1d00\u0455 &a\u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b\u1d07\u1d05 &b\u028f\u1d0f\u1d1c\u0280 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b.");
        added += addIfMissing("messages.request-denied-receiver", "&c\u028f\u1d0f\u1d1c \u1d05\u1d07\u0274\u026a\u1d07\u1d05 &9{player}&c'\u0455 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b.");
        added += addIfMissing("messages.request-denied-sender", "&9{player} &c\u029c\u1d00\u0455 \u1d05\u1d07\u0274\u026a\u1d07\u1d05 &c\u028f\u1d0f\u1d1c\u0280 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b.");
        added += addIfMissing("messages.request-cancelled", "&c\u028f\u1d0f\u1d1c \u1d04\u1d00\u0274\u1d04\u1d07\u029f\u029f\u1d07\u1d05 \u028f\u1d0f\u1d1c\u0280 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b \u1d1b\u1d0f &9{player}&c.");
        added += addIfMissing("messages.request-expired", "&c\u028f\u1d0f\u1d1c\u0280 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b \u1d1b\u1d0f &9{player} &c\u029c\u1d00\u0455 \u1d07x\u1d18\u026a\u0280\u1d07\u1d05.");
        added += addIfMissing("messages.no-pending-requests", "&c\u028f\u1d0f\u1d1c \u029c\u1d00\u1d20\u1d07 \u0274\u1d0f \u1d18\u1d07\u0274\u1d05\u026a\u0274\u0262 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455.");
        added += addIfMissing("messages.teleporting-in", "&b\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b\u026a\u0274\u0262 \u026a\u0274 &9{seconds}&b \ua731\u1d07\u1d04\u1d0f\u0274\u1d05\u0455...");
        added += addIfMissing("messages.teleported", "&b\u028f\u1d0f\u1d1c \u029c\u1d00\u1d20\u1d07 \u0299\u1d07\u1d07\u0274 &9\ua731\u1d1c\u1d04\u1d04\u1d07\ua731\ua731\ua730\u1d1c\u029f\u029f\u028f \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b\u1d07\u1d05&b!");
        added += addIfMissing("messages.teleport-cancelled-move", "&c\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u1d04\u1d00\u0274\u1d04\u1d07\u029f\u029f\u1d07\u1d05 &8(&7\u028f\u1d0f\u1d1c \u1d0d\u1d0f\u1d20\u1d07\u1d05&8)");
        added += addIfMissing("messages.teleport-cancelled-damage", "&c\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u1d04\u1d00\u0274\u1d04\u1d07\u029f\u029f\u1d07\u1d05 &8(&7\u028f\u1d0f\u1d1c \u1d1b\u1d0f\u1d0f\u1d0b \u1d05\u1d00\u1d0d\u1d00\u0262\u1d07&8)");
        added += addIfMissing("messages.player-not-found", "&c\u1d18\u029f\u1d00\u028f\u1d07\u0280 \u0274\u1d0f\u1d1b \ua730\u1d0f\u1d1c\u0274\u1d05.");
        added += addIfMissing("messages.cannot-tpa-yourself", "&c\u028f\u1d0f\u1d1c \u1d04\u1d00\u0274\u0274\u1d0f\u1d1b \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u1d1b\u1d0f \u028f\u1d0f\u1d1c\u0280\ua731\u1d07\u029f\ua730.");
        added += addIfMissing("messages.player-offline", "&c\u1d1b\u029c\u1d00\u1d1b \u1d18\u029f\u1d00\u028f\u1d07\u0280 \u026a\u0455 \u1d04\u1d1c\u0280\u0280\u1d07\u0274\u1d1b\u029f\u028f \u1d0f\ua730\ua730\u029f\u026a\u0274\u1d07.");
        added += addIfMissing("messages.tpa-disabled", "&9{player} &c\u029c\u1d00\u0455 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455 \u1d05\u026a\u0455\u1d00\u0299\u029f\u1d07\u1d05.");
        added += addIfMissing("messages.tpahere-disabled", "&9{player} &c\u029c\u1d00\u0455 \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b-\u029c\u1d07\u0280\u1d07 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455 \u1d05\u026a\u0455\u1d00\u0299\u029f\u1d07\u1d05.");
        added += addIfMissing("messages.tpa-toggled-on", "&b\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455 \u1d00\u0280\u1d07 \u0274\u1d0f\u1d21 &9\u1d07\u0274\u1d00\u0299\u029f\u1d07\u1d05&b.");
        added += addIfMissing("messages.tpa-toggled-off", "&c\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455 \u1d00\u0280\u1d07 \u0274\u1d0f\u1d21 &7\u1d05\u026a\u0455\u1d00\u0299\u029f\u1d07\u1d05&c.");
        added += addIfMissing("messages.tpahere-toggled-on", "&b\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b-\u029c\u1d07\u0280\u1d07 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455 \u1d00\u0280\u1d07 \u0274\u1d0f\u1d21 &9\u1d07\u0274\u1d00\u0299\u029f\u1d07\u1d05&b.");
        added += addIfMissing("messages.tpahere-toggled-off", "&c\u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b-\u029c\u1d07\u0280\u1d07 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b\u0455 \u1d00\u0280\u1d07 \u0274\u1d0f\u1d21 &7\u1d05\u026a\u0455\u1d00\u0299\u029f\u1d07\u1d05&c.");
        added += addIfMissing("messages.tpauto-enabled", "&b\u1d00\u1d1c\u1d1b\u1d0f-\u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b \u1d1b\u1d18\u1d00 \u026a\u0455 \u0274\u1d0f\u1d21 &9\u1d07\u0274\u1d00\u0299\u029f\u1d07\u1d05&b.");
        added += addIfMissing("messages.tpauto-disabled", "&c\u1d00\u1d1c\u1d1b\u1d0f-\u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b \u1d1b\u1d18\u1d00 \u026a\u0455 \u0274\u1d0f\u1d21 &7\u1d05\u026a\u0455\u1d00\u0299\u029f\u1d07\u1d05&c.");
        added += addIfMissing("messages.tpahereauto-enabled", "&b\u1d00\u1d1c\u1d1b\u1d0f-\u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b \u1d1b\u1d18\u1d00\u029c\u1d07\u0280\u1d07 \u026a\u0455 \u0274\u1d0f\u1d21 &9\u1d07\u0274\u1d00\u0299\u029f\u1d07\u1d05&b.");
        added += addIfMissing("messages.tpahereauto-disabled", "&c\u1d00\u1d1c\u1d1b\u1d0f-\u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b \u1d1b\u1d18\u1d00\u029c\u1d07\u0280\u1d07 \u026a\u0455 \u0274\u1d0f\u1d21 &7\u1d05\u026a\u0455\u1d00\u0299\u029f\u1d07\u1d05&c.");
        added += addIfMissing("messages.already-have-request", "&c\u028f\u1d0f\u1d1c \u1d00\u029f\u0280\u1d07\u1d00\u1d05\u028f \u029c\u1d00\u1d20\u1d07 \u1d00 \u1d18\u1d07\u0274\u1d05\u026a\u0274\u0262 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b.");
        added += addIfMissing("messages.config-reloaded", "&b\u1d04\u1d0f\u0274\ua730\u026a\u0262\u1d1c\u0280\u1d00\u1d1b\u026a\u1d0f\u0274 \u0280\u1d07\u029f\u1d0f\u1d00\u1d05\u1d07\u1d05 &9\ua731\u1d1c\u1d04\u1d04\u1d07\ua731\ua731\ua730\u1d1c\u029f\u029f\u028f&b.");
        added += addIfMissing("messages.no-permission", "&c\u028f\u1d0f\u1d1c \u1d05\u1d0f \u0274\u1d0f\u1d1b \u029c\u1d00\u1d20\u1d07 \u1d18\u1d07\u0280\u1d0d\u026a\ua731\ua731\u026a\u1d0f\u0274.");
        added += addIfMissing("messages.blacklisted-server", "&c\u028f\u1d0f\u1d1c \u1d04\u1d00\u0274\u0274\u1d0f\u1d1b \u1d1b\u1d07\u029f\u1d07\u1d18\u1d0f\u0280\u1d1b \u1d1b\u1d0f \u1d18\u029f\u1d00\u028f\u1d07\u0280\u0455 \u1d0f\u0274 \u1d1b\u029c\u1d00\u1d1b \ua731\u1d07\u0280\u1d20\u1d07\u0280.");
        added += addIfMissing("messages.tpa-confirm-enabled", "&b\u1d1b\u1d18\u1d00 \u1d04\u1d0f\u0274\ua730\u026a\u0280\u1d0d \u1d0d\u1d07\u0274\u1d1c \u026a\u0455 \u0274\u1d0f\u1d21 &a\u1d07\u0274\u1d00\u0299\u029f\u1d07\u1d05&b.");
        added += addIfMissing("messages.tpa-confirm-disabled", "&b\u1d1b\u1d18\u1d00 \u1d04\u1d0f\u0274\ua730\u026a\u0280\u1d0d \u1d0d\u1d07\u0274\u1d1c \u026a\u0455 \u0274\u1d0f\u1d21 &c\u1d05\u026a\u0455\u1d00\u0299\u029f\u1d07\u1d05&b.");

        // Actionbar
        added += addIfMissing("actionbar.tpa-sent", "same");
        added += addIfMissing("actionbar.tpa-received", "same");
        added += addIfMissing("actionbar.tpahere-sent", "same");
        added += addIfMissing("actionbar.tpahere-received", "same");
        added += addIfMissing("actionbar.request-accepted-receiver", "same");
        added += addIfMissing("actionbar.request-accepted-sender", "same");
        added += addIfMissing("actionbar.request-denied-receiver", "same");
        added += addIfMissing("actionbar.request-denied-sender", "same");
        added += addIfMissing("actionbar.request-expired", "same");
        added += addIfMissing("actionbar.teleporting-in", "same");
        added += addIfMissing("actionbar.teleported", "same");
        added += addIfMissing("actionbar.teleport-cancelled-move", "same");
        added += addIfMissing("actionbar.teleport-cancelled-damage", "same");

        // Click
        added += addIfMissing("click.separator", "&7 | ");
        // Stored as plain text; this class returns it through getClickButtonOrder without parsing
        // it.
        added += addIfMissing("click.button-order", "accept-deny");
        added += addIfMissing("click.accept.text", "&a[\u2714 \u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b]");
        added += addIfMissing("click.accept.hover", "&7\u1d04\u029f\u026a\u1d04\u1d0b \u1d1b\u1d0f \u1d00\u1d04\u1d04\u1d07\u1d18\u1d1b \u1d1b\u029c\u1d07 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b");
        // The {player} placeholder is stored literally and is not substituted anywhere in this
        // class.
        added += addIfMissing("click.accept.command", "/tpaaccept {player}");
        added += addIfMissing("click.deny.text", "&c[\u2716 \u1d05\u1d07\u0274\u028f]");
        added += addIfMissing("click.deny.hover", "&7\u1d04\u029f\u026a\u1d04\u1d0b \u1d1b\u1d0f \u1d05\u1d07\u0274\u028f \u1d1b\u029c\u1d07 \u0280\u1d07\u01eb\u1d1c\u1d07\u0455\u1d1b");
        added += addIfMissing("click.deny.command", "/tpadeny {player}");

        // Sounds (new format)
        added += addIfMissing("sounds.tpa_request_sent.enabled", true);
        added += addIfMissing("sounds.tpa_request_sent.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        added += addIfMissing("sounds.tpa_request_sent.volume", 1.0);
        added += addIfMissing("sounds.tpa_request_sent.pitch", 1.0);

        added += addIfMissing("sounds.tpa_request_received.enabled", true);
        added += addIfMissing("sounds.tpa_request_received.sound", "ENTITY_PLAYER_LEVELUP");
        added += addIfMissing("sounds.tpa_request_received.volume", 1.0);
        added += addIfMissing("sounds.tpa_request_received.pitch", 1.0);

        added += addIfMissing("sounds.tpa_accept.enabled", true);
        added += addIfMissing("sounds.tpa_accept.sound", "ENTITY_ENDERMAN_TELEPORT");
        added += addIfMissing("sounds.tpa_accept.volume", 1.0);
        added += addIfMissing("sounds.tpa_accept.pitch", 1.0);

        added += addIfMissing("sounds.tpa_deny.enabled", true);
        added += addIfMissing("sounds.tpa_deny.sound", "ENTITY_VILLAGER_NO");
        added += addIfMissing("sounds.tpa_deny.volume", 1.0);
        added += addIfMissing("sounds.tpa_deny.pitch", 1.0);

        added += addIfMissing("sounds.tpa_expired.enabled", true);
        added += addIfMissing("sounds.tpa_expired.sound", "ENTITY_ITEM_BREAK");
        added += addIfMissing("sounds.tpa_expired.volume", 1.0);
        added += addIfMissing("sounds.tpa_expired.pitch", 1.0);

        added += addIfMissing("sounds.tpa_countdown.enabled", true);
        added += addIfMissing("sounds.tpa_countdown.sound", "BLOCK_NOTE_BLOCK_PLING");
        added += addIfMissing("sounds.tpa_countdown.volume", 1.0);
        // Example of a non-default setting: this entry caches as BLOCK_NOTE_BLOCK_PLING with
        // volume 1.0f and pitch 1.5f.
        added += addIfMissing("sounds.tpa_countdown.pitch", 1.5);

        added += addIfMissing("sounds.tpa_success.enabled", true);
        added += addIfMissing("sounds.tpa_success.sound", "ENTITY_ENDERMAN_TELEPORT");
        added += addIfMissing("sounds.tpa_success.volume", 1.0);
        added += addIfMissing("sounds.tpa_success.pitch", 1.0);

        added += addIfMissing("sounds.tpa_cancelled.enabled", true);
        added += addIfMissing("sounds.tpa_cancelled.sound", "ENTITY_VILLAGER_NO");
        added += addIfMissing("sounds.tpa_cancelled.volume", 1.0);
        added += addIfMissing("sounds.tpa_cancelled.pitch", 1.0);

        // Zero means the file already held every default key and loadConfig will not save.
        return added;
    }

    /**
     * Writes the whole in-memory config, including any edits made through getConfig, over
     * config.yml.
     */
    public void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            // A save failure is logged rather than rethrown, so callers carry on with the
            // in-memory values.
            plugin.getLogger().severe("Could not save config.yml!");
            e.printStackTrace();
        }
    }

    /**
     * Only re-reads and re-caches; defaults are merged solely in loadConfig, so keys missing after
     * a reload fall back to the getters' own defaults or, for messages, to getMessage's fallback
     * string.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        buildCaches(); // Rebuild caches after reload
    }

    // Config getters
    public int getTeleportDelay() {
        // The fallback matches the value applyDefaults writes, so a key removed before a reload
        // still yields the same result.
        return config.getInt("teleport-delay", 5);
    }

    public int getRequestExpireTime() {
        return config.getInt("request-expire-time", 60);
    }

    public boolean isCancelOnMove() {
        return config.getBoolean("cancel-on-move", true);
    }

    public boolean isCancelOnDamage() {
        return config.getBoolean("cancel-on-damage", true);
    }

    public boolean isProxyEnabled() {
        return config.getBoolean("proxy.enabled", false);
    }

    public List<String> getServerBlacklist() {
        // Reads the live config on every call rather than from a cache.
        return config.getStringList("proxy.server-blacklist");
    }

    /**
     * Get message from cache instead of recolorizing every time
     */
    public String getMessage(String path) {
        // Cache hits return text colorized at build time, skipping the YAML lookup and colorizing
        // on repeated calls.
        String cached = messageCache.get(path);
        if (cached != null) {
            return cached;
        }
        // Fallback for messages that are not in the cache
        String raw = config.getString("messages." + path, "&c\u1d0d\u1d07\u0455\u0455\u1d00\u0262\u1d07 \u0274\u1d0f\u1d1b \ua730\u1d0f\u1d1c\u0274\u1d05: " + path);
        // Colorized on every call because this result is not stored back into the cache.
        return ColorUtil.colorize(raw);
    }

    /**
     * Reuse message for action bar if set to "same"
     * Pulls from messages section
     */
    public String getActionBarMessage(String path) {
        // A missing actionbar key defaults to same, so every message gets an action bar twin
        // unless explicitly blanked.
        String actionBarMsg = config.getString("actionbar." + path, "same");

        // An empty string returns null, which the existing comment marks as disabled; callers must
        // handle null.
        if (actionBarMsg == null || actionBarMsg.isEmpty()) {
            return null; // Action bar disabled
        }
        if (actionBarMsg.equalsIgnoreCase("same")) {
            // Returns the raw messages value rather than the cached colorized one, so any coloring
            // is left to the caller; yields empty text when the message key is also missing.
            return config.getString("messages." + path, "");
        }
        // Any other value is custom action bar text, returned exactly as written in the file.
        return actionBarMsg;
    }

    /**
     * Return cached prefix instead of recolorizing every time
     */
    public String getPrefix() {
        // Reflects the file as of the last load or reload, not edits made since through getConfig.
        return cachedPrefix;
    }

    /**
     * Get sound configuration from cache (handles both old and new format)
     */
    public SoundConfig getSound(String key) {
        // Returns null when the key is absent, set to none, or names no valid sound.
        return soundCache.get(key);
    }

    public String getWorldAlias(String worldName) {
        // Example: world_nether maps to Nether by default, while an unlisted world name such as
        // mining comes back unchanged; every ampersand in the result becomes a section sign.
        return config.getString("world-aliases." + worldName, worldName).replace("&", "§");
    }

    public String getServerAlias(String serverName) {
        // Same lookup and ampersand replacement as getWorldAlias, keyed under server-aliases.
        return config.getString("server-aliases." + serverName, serverName).replace("&", "§");
    }

    // Click getters
    public String getClickSeparator() {
        // Returned with ampersands intact, unlike the alias getters.
        return config.getString("click.separator", "&7 | ");
    }

    public String getClickButtonOrder() {
        return config.getString("click.button-order", "accept-deny");
    }

    public String getClickText(String key) {
        // The key names a button subsection such as accept or deny; a missing text, like the hover
        // and command below, yields an empty string.
        return config.getString("click." + key + ".text", "");
    }

    public String getClickHover(String key) {
        return config.getString("click." + key + ".hover", "");
    }

    public String getClickCommand(String key) {
        // Returned with its {player} placeholder unfilled.
        return config.getString("click." + key + ".command", "");
    }

    /**
     * Exposes the live object, so writes through it followed by saveConfig persist, but the
     * message, prefix and sound caches ignore them until reload.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    // Redis getters
    public boolean isRedisEnabled() {
        // Like the other Redis getters, the fallback mirrors the default written by applyDefaults.
        return config.getBoolean("redis.enabled", false);
    }

    public String getRedisHost() {
        return config.getString("redis.host", "localhost");
    }

    public int getRedisPort() {
        // Falls back to 6379 when the key is missing.
        return config.getInt("redis.port", 6379);
    }

    public String getRedisPassword() {
        // The empty-string default is returned as is; this class does not interpret it.
        return config.getString("redis.password", "");
    }

    public String getRedisServerName() {
        // Falls back to server-1 when the key is missing.
        return config.getString("redis.server-name", "server-1");
    }
}
