/*
 * Builds the plugin's managers when the plugin is enabled and publishes them to every other class
 * through the static instance and the getters. The config's proxy and Redis switches decide
 * whether the cross-server pieces exist at all. After that it registers the listeners and binds
 * each command name to its executor. On disable it saves player settings, cancels open requests
 * and then drops the Redis link. The getters return null for managers that were never created, so
 * callers of getRedisManager and getProxyManager must check for null.
 */
package com.lanlerel.tpaplugin;

import com.lanlerel.tpaplugin.commands.TpaCancelCommand;
import com.lanlerel.tpaplugin.commands.TpaCommand;
import com.lanlerel.tpaplugin.commands.TpaConfirmToggleCommand;
import com.lanlerel.tpaplugin.commands.TpaReloadCommand;
import com.lanlerel.tpaplugin.commands.TpaRespondCommand;
import com.lanlerel.tpaplugin.commands.TpaToggleCommand;
import com.lanlerel.tpaplugin.listeners.GUIListener;
import com.lanlerel.tpaplugin.listeners.PlayerListener;
import com.lanlerel.tpaplugin.managers.ConfigManager;
import com.lanlerel.tpaplugin.managers.GUIManager;
import com.lanlerel.tpaplugin.managers.PlayerDataManager;
import com.lanlerel.tpaplugin.managers.ProxyManager;
import com.lanlerel.tpaplugin.managers.RequestManager;
import com.lanlerel.tpaplugin.models.RequestType;
import com.lanlerel.tpaplugin.redis.RedisManager;
import com.lanlerel.tpaplugin.utils.TPAPlaceholders;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: creates the managers, registers the commands and listeners, and saves and stops
 * everything on disable.
 */
public class TPAPlugin extends JavaPlugin {

    /**
     * Set in onEnable and never cleared in onDisable; it is null only before the first enable.
     */
    private static TPAPlugin instance;

    private ConfigManager configManager;
    private GUIManager guiManager;
    private PlayerDataManager playerDataManager;
    private RequestManager requestManager;
    private RedisManager redisManager;
    private ProxyManager proxyManager;

    public static TPAPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set first: MessageUtil reaches the managers through the instance.
        instance = this;

        // These four are created whatever the config says; only proxyManager and redisManager can
        // stay null.
        configManager = new ConfigManager(this);
        playerDataManager = new PlayerDataManager(this);
        requestManager = new RequestManager(this);
        guiManager = new GUIManager(this);

        // Cross-server requests need both; a failed connect leaves Redis off as when disabled.
        if (configManager.isProxyEnabled() && configManager.isRedisEnabled()) {
            // proxyManager is kept even when the Redis connect fails, so getProxyManager can be
            // non-null while getRedisManager is null.
            proxyManager = new ProxyManager(this);
            RedisManager redis = new RedisManager(this);
            if (redis.connect()) redisManager = redis;
        }

        // This same listener is handed to TpaReloadCommand so a reload rebuilds the title cache of
        // the registered instance.
        GUIListener guiListener = new GUIListener(this);
        getServer().getPluginManager().registerEvents(guiListener, this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // One TpaCommand per request type serves as both executor and tab completer, so both name
        // lists come from the same code.
        TpaCommand tpa = new TpaCommand(this, RequestType.TPA);
        TpaCommand tpaHere = new TpaCommand(this, RequestType.TPAHERE);
        getCommand("tpa").setExecutor(tpa);
        getCommand("tpa").setTabCompleter(tpa);
        getCommand("tpahere").setExecutor(tpaHere);
        getCommand("tpahere").setTabCompleter(tpaHere);
        getCommand("tpaaccept").setExecutor(new TpaRespondCommand(this, true));
        getCommand("tpadeny").setExecutor(new TpaRespondCommand(this, false));
        getCommand("tpacancel").setExecutor(new TpaCancelCommand(this));
        // Four toggles share TpaToggleCommand, each given a flip and a read from PlayerDataManager
        // plus its on and off message keys; for example /tpauto flips auto-accept for TPA and
        // reports tpauto-enabled when the flag ends up true.
        getCommand("tpatoggle").setExecutor(new TpaToggleCommand(this, playerDataManager::toggleTpa,
                playerDataManager::isTpaEnabled, "tpa-toggled-on", "tpa-toggled-off"));
        getCommand("tpaheretoggle").setExecutor(new TpaToggleCommand(this, playerDataManager::toggleTpaHere,
                playerDataManager::isTpaHereEnabled, "tpahere-toggled-on", "tpahere-toggled-off"));
        getCommand("tpauto").setExecutor(new TpaToggleCommand(this, playerDataManager::toggleAutoAcceptTpa,
                playerDataManager::hasAutoAcceptTpa, "tpauto-enabled", "tpauto-disabled"));
        getCommand("tpahereauto").setExecutor(new TpaToggleCommand(this, playerDataManager::toggleAutoAcceptTpaHere,
                playerDataManager::hasAutoAcceptTpaHere, "tpahereauto-enabled", "tpahereauto-disabled"));
        getCommand("tpareload").setExecutor(new TpaReloadCommand(this, guiListener));
        getCommand("tpaconfirmtoggle").setExecutor(new TpaConfirmToggleCommand(this));

        // Checked once at enable, so PlaceholderAPI must already be enabled at this point for the
        // placeholders to register.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new TPAPlaceholders(this).register();
        }
    }

    @Override
    public void onDisable() {
        // Each manager may be null if onEnable stopped before creating it, so every step is
        // guarded on its own.
        if (playerDataManager != null) playerDataManager.saveAll();
        if (requestManager != null) requestManager.cancelAllRequests();
        if (redisManager != null) redisManager.disconnect();
    }

    public ConfigManager getConfigManager() { return configManager; }
    public GUIManager getGUIManager() { return guiManager; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public RequestManager getRequestManager() { return requestManager; }
    /** Null unless proxy and Redis are both enabled and Redis connected. */
    public RedisManager getRedisManager() { return redisManager; }
    public ProxyManager getProxyManager() { return proxyManager; }
}
