/*
 * Runs one settings toggle for the player: it flips the setting through the given Consumer, then
 * reads it back through the Predicate. It reports the result with onKey or offKey looked up in the
 * config messages. Four commands share this class, each built with its own pair of
 * PlayerDataManager methods.
 */
package com.lanlerel.tpaplugin.commands;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.utils.MessageUtil;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /tpatoggle, /tpaheretoggle, /tpauto and /tpahereauto: flips one of the player's settings and
 * reports the new state with the "on" or "off" message.
 */
public class TpaToggleCommand implements CommandExecutor {

    private final TPAPlugin plugin;
    private final Consumer<Player> toggle;
    private final Predicate<Player> state;
    private final String onKey;
    private final String offKey;

    public TpaToggleCommand(TPAPlugin plugin, Consumer<Player> toggle, Predicate<Player> state,
                            String onKey, String offKey) {
        this.plugin = plugin;
        this.toggle = toggle;
        this.state = state;
        this.onKey = onKey;
        this.offKey = offKey;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Player player = (Player) sender;

        toggle.accept(player);
        // The state is read after the flip, so the message reports the new value: a player whose
        // setting was on gets offKey.
        MessageUtil.sendMessage(player, plugin.getConfigManager().getMessage(state.test(player) ? onKey : offKey));
        return true;
    }
}
