/*
 * Static helpers that colorize text through ColorUtil and send it to players as chat, action-bar
 * text or a clickable accept/deny pair. Prefix, button text, commands, hover text, button order
 * and action-bar messages all come from the ConfigManager reached through TPAPlugin.getInstance().
 * Chat and action-bar senders skip null or empty text.
 */
package com.lanlerel.tpaplugin.utils;

import com.lanlerel.tpaplugin.TPAPlugin;
import com.lanlerel.tpaplugin.managers.ConfigManager;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageUtil {

    public static void sendMessage(CommandSender sender, String message) {
        // The check runs before the prefix is added, so an empty config message sends nothing
        // rather than a bare prefix.
        if (message == null || message.isEmpty()) return;
        String prefix = TPAPlugin.getInstance().getConfigManager().getPrefix();
        // The prefix and message are colorized together as one string.
        sender.sendMessage(colorize(prefix + message));
    }

    public static void sendMessageNoPrefix(CommandSender sender, String message) {
        if (message == null || message.isEmpty()) return;
        sender.sendMessage(colorize(message));
    }

    public static void sendAcceptDeny(Player target, String requesterName) {
        ConfigManager cfg = TPAPlugin.getInstance().getConfigManager();

        // The configured text is converted from legacy colour codes into components and wrapped in
        // one parent, so the click and hover events cover the whole button.
        TextComponent accept = new TextComponent(TextComponent
                .fromLegacyText(colorize(cfg.getClickText("accept"))));
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                cfg.getClickCommand("accept").replace("{player}", requesterName)));
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Text(
                        TextComponent.fromLegacyText(colorize(cfg.getClickHover("accept"))))));

        String separatorText = cfg.getClickSeparator();

        TextComponent separator = new TextComponent(TextComponent
                .fromLegacyText(colorize(separatorText)));

        TextComponent deny = new TextComponent(TextComponent
                .fromLegacyText(colorize(cfg.getClickText("deny"))));
        deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                cfg.getClickCommand("deny").replace("{player}", requesterName)));
        deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Text(
                        TextComponent.fromLegacyText(colorize(cfg.getClickHover("deny"))))));

        // The comparison ignores case, so "Deny-Accept" also puts deny first. Any other value,
        // including a typo, gives accept first.
        String buttonOrder = cfg.getClickButtonOrder().toLowerCase();

        if (buttonOrder.equals("deny-accept")) {
            target.spigot().sendMessage(
                    deny,
                    separator,
                    accept
            );
        } else {
            target.spigot().sendMessage(
                    accept,
                    separator,
                    deny
            );
        }
    }

    public static void sendActionBar(Player player, String message) {
        if (message == null || message.isEmpty()) return;
        player.sendActionBar(colorize(message));
    }

    public static void sendActionBarFromConfig(Player player, String configKey, String... replacements) {
        String message = TPAPlugin.getInstance().getConfigManager().getActionBarMessage(configKey);
        // Nothing is sent when the config has no text for configKey.
        if (message == null || message.isEmpty()) return;
        // Replacements are read as search/replace pairs. An odd last element is ignored, so
        // ("{player}", "p1", "{time}") replaces only {player}.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        player.sendActionBar(colorize(message));
    }

    public static String colorize(String message) {
        return ColorUtil.colorize(message);
    }
}
