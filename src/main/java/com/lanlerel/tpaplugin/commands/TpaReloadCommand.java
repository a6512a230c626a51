/*
 * Handles /tpareload. It runs the config reload, then the GUI reload, then rebuilds the listener's
 * title cache, and confirms with config-reloaded. Keep the cache rebuild after the GUI reload,
 * since the cache is built from the GUIs.
 */
package com.lanlerel.tpaplugin.commands;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.listeners.GUIListener;
import com.lanlerel.tpaplugin.utils.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /tpareload: re-reads config.yml and the GUI files.
 */
public class TpaReloadCommand implements CommandExecutor {

    private final TPAPlugin plugin;
    private final GUIListener guiListener;

    public TpaReloadCommand(TPAPlugin plugin, GUIListener guiListener) {
        this.plugin = plugin;
        this.guiListener = guiListener;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any sender, console included, may reload if it holds tpaplugin.reload.
        if (!sender.hasPermission("tpaplugin.reload")) {
            MessageUtil.sendMessage(sender, plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        plugin.getConfigManager().reloadConfig();
        plugin.getGUIManager().reloadGUIs();
        guiListener.rebuildTitleCache();
        MessageUtil.sendMessage(sender, plugin.getConfigManager().getMessage("config-reloaded"));
        return true;
    }
}
