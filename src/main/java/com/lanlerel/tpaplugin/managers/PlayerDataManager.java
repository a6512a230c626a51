/*
 * Keeps each player's teleport settings (tpa and tpahere enabled, and auto-accept for each) in a
 * UUID-keyed cache. The first time a player's data is asked for, it is filled from that player's
 * YAML file in the "playerdata" folder. Every query, setter and toggle goes through getPlayerData,
 * so any of them loads the entry on demand. Changes stay in memory until savePlayerData,
 * unloadPlayerData or saveAll writes them. A single save copies the values on the calling thread
 * and writes the file in an async task, while saveAll writes every cached entry synchronously.
 */
package com.lanlerel.tpaplugin.managers;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.models.PlayerData;
import com.lanlerel.tpaplugin.utils.SchedulerUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerDataManager {

    private final TPAPlugin plugin;
    /**
     * Concurrent map, because lookups and inserts can come from different threads; entries exist
     * only for players queried since their last unload.
     */
    private final Map<UUID, PlayerData> playerDataCache;
    private final File dataFolder;

    public PlayerDataManager(TPAPlugin plugin) {
        this.plugin = plugin;
        this.playerDataCache = new ConcurrentHashMap<>();
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }

    public PlayerData getPlayerData(Player player) {
        // computeIfAbsent runs loadPlayerData only when the UUID is absent and returns the same
        // cached object afterwards, so setters on it change the cached state directly.
        return playerDataCache.computeIfAbsent(player.getUniqueId(),
                uuid -> loadPlayerData(player));
    }

    private PlayerData loadPlayerData(Player player) {
        File file = new File(dataFolder, player.getUniqueId() + ".yml");
        if (!file.exists()) {
            // A player with no file gets a fresh PlayerData with its constructor defaults, and
            // nothing is written until a save.
            return new PlayerData(player.getUniqueId());
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        PlayerData data = new PlayerData(player.getUniqueId());
        
        // Missing keys fall back to enabled (true).
        data.setTpaEnabled(config.getBoolean("tpa-enabled", true));
        data.setTpaHereEnabled(config.getBoolean("tpahere-enabled", true));
        
        // When either per-type key is present, both are read and a missing one defaults to false;
        // otherwise the single "auto-accept" key sets both. For example, a file with only
        // auto-accept: true gives both true, but adding auto-accept-tpa: true gives tpa true and
        // tpahere false.
        if (config.contains("auto-accept-tpa") || config.contains("auto-accept-tpahere")) {
            data.setAutoAcceptTpa(config.getBoolean("auto-accept-tpa", false));
            data.setAutoAcceptTpaHere(config.getBoolean("auto-accept-tpahere", false));
        } else {
            boolean oldAutoAccept = config.getBoolean("auto-accept", false);
            data.setAutoAcceptTpa(oldAutoAccept);
            data.setAutoAcceptTpaHere(oldAutoAccept);
        }
        
        return data;
    }

    public void savePlayerData(Player player) {
        // Only cached players are saved, so a player never queried since loading causes no write.
        PlayerData data = playerDataCache.get(player.getUniqueId());
        if (data == null) return;

        // Values are copied here on the calling thread, so the async task writes a snapshot of the
        // moment of the call and later changes are not included.
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        boolean tpaEnabled = data.isTpaEnabled();
        boolean tpaHereEnabled = data.isTpaHereEnabled();
        boolean autoAcceptTpa = data.isAutoAcceptTpa();
        boolean autoAcceptTpaHere = data.isAutoAcceptTpaHere();

        SchedulerUtil.runAsync(plugin, () -> {
            File file = new File(dataFolder, uuid + ".yml");
            // A fresh configuration is built, so the file ends up with exactly these six keys and
            // the legacy "auto-accept" key is no longer kept.
            FileConfiguration config = new YamlConfiguration();

            config.set("uuid", uuid.toString());
            config.set("name", name);
            config.set("tpa-enabled", tpaEnabled);
            config.set("tpahere-enabled", tpaHereEnabled);
            config.set("auto-accept-tpa", autoAcceptTpa);
            config.set("auto-accept-tpahere", autoAcceptTpaHere);

            try {
                config.save(file);
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save player data for " + name);
                e.printStackTrace();
            }
        });
    }

    public void saveAll() {
        // Writes every cached player's data synchronously on the calling thread.
        for (Map.Entry<UUID, PlayerData> entry : playerDataCache.entrySet()) {
            UUID uuid = entry.getKey();
            PlayerData data = entry.getValue();
            File file = new File(dataFolder, uuid + ".yml");
            FileConfiguration config = new YamlConfiguration();
            
            // An offline player's name is not available here, so the UUID string is stored as the
            // name instead.
            Player player = plugin.getServer().getPlayer(uuid);
            String name = player != null ? player.getName() : uuid.toString();

            config.set("uuid", uuid.toString());
            config.set("name", name);
            config.set("tpa-enabled", data.isTpaEnabled());
            config.set("tpahere-enabled", data.isTpaHereEnabled());
            config.set("auto-accept-tpa", data.isAutoAcceptTpa());
            config.set("auto-accept-tpahere", data.isAutoAcceptTpaHere());

            try {
                config.save(file);
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save player data for " + name);
            }
        }
    }

    public void unloadPlayerData(Player player) {
        // The save must come before the removal, because savePlayerData reads the cache and
        // returns early if the entry is already gone.
        savePlayerData(player);
        playerDataCache.remove(player.getUniqueId());
    }

    public boolean isTpaEnabled(Player player) {
        return getPlayerData(player).isTpaEnabled();
    }

    public boolean isTpaHereEnabled(Player player) {
        return getPlayerData(player).isTpaHereEnabled();
    }

    public boolean hasAutoAcceptTpa(Player player) {
        return getPlayerData(player).isAutoAcceptTpa();
    }

    public boolean hasAutoAcceptTpaHere(Player player) {
        return getPlayerData(player).isAutoAcceptTpaHere();
    }

    public void setTpaEnabled(Player player, boolean enabled) {
        getPlayerData(player).setTpaEnabled(enabled);
    }

    public void setTpaHereEnabled(Player player, boolean enabled) {
        getPlayerData(player).setTpaHereEnabled(enabled);
    }

    public void setAutoAcceptTpa(Player player, boolean enabled) {
        getPlayerData(player).setAutoAcceptTpa(enabled);
    }

    public void setAutoAcceptTpaHere(Player player, boolean enabled) {
        getPlayerData(player).setAutoAcceptTpaHere(enabled);
    }

    public void toggleTpa(Player player) {
        PlayerData data = getPlayerData(player);
        // Flips the current value, loading the player's data first if it is not cached.
        data.setTpaEnabled(!data.isTpaEnabled());
    }

    public void toggleTpaHere(Player player) {
        PlayerData data = getPlayerData(player);
        data.setTpaHereEnabled(!data.isTpaHereEnabled());
    }

    public void toggleAutoAcceptTpa(Player player) {
        PlayerData data = getPlayerData(player);
        data.setAutoAcceptTpa(!data.isAutoAcceptTpa());
    }

    public void toggleAutoAcceptTpaHere(Player player) {
        PlayerData data = getPlayerData(player);
        data.setAutoAcceptTpaHere(!data.isAutoAcceptTpaHere());
    }
}
