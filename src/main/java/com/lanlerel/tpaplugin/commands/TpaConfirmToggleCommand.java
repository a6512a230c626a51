/*
 * Lets a player flip a per-player on/off setting for the TPA confirmation menu, stored as a byte
 * in their persistent data container. It checks the sender type and permission, reads the stored
 * value, writes its inverse and reports the new state with a configured message.
 */
package com.lanlerel.tpaplugin.commands;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.utils.MessageUtil;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class TpaConfirmToggleCommand implements CommandExecutor {

    private final TPAPlugin plugin;
    private final NamespacedKey key;

    public TpaConfirmToggleCommand(TPAPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "tpa_confirm_menu");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;

        if (!player.hasPermission("tpaplugin.confirmtoggle")) {
            MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        PersistentDataContainer data = player.getPersistentDataContainer();
        boolean defaultValue = plugin.getGUIManager().isConfirmMenuEnabledByDefault();
        // A player who never toggled has no stored entry, so the GUI manager's default applies;
        // for example, default true reads as 1, so current is true and the first toggle stores 0.
        boolean current = data.getOrDefault(key, PersistentDataType.BYTE, (byte) (defaultValue ? 1 : 0)) == 1;

        boolean newValue = !current;
        data.set(key, PersistentDataType.BYTE, newValue ? (byte) 1 : (byte) 0);

        if (newValue) {
            MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("tpa-confirm-enabled"));
        } else {
            MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage("tpa-confirm-disabled"));
        }

        // Returning true on every path keeps Bukkit from printing the command's usage text.
        return true;
    }
}
