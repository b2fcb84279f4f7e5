/*
 * Reads the plugin's lock flag on each call, picks the locked or unlocked text from the messages
 * config, puts the prefix in, translates the & colour codes and sends the result to the sender
 * alone, without broadcasting it.
 */
package org.zalnovel.chatLocker.spigot.commands;

import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.zalnovel.chatLocker.spigot.ChatLocker;

/**
 * Handles /chatstatus. It tells the sender whether the chat is locked.
 */
public class ChatStatusCommand implements CommandExecutor, TabCompleter {

    private final ChatLocker plugin;

    public ChatStatusCommand(ChatLocker plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Missing or blank keys fall back to the English defaults.
        String prefix = safe(plugin.getMessagesConfig().getString("prefix"), "&b[&6ChatLocker&b]");
        String message;
        if (plugin.isChatLocked()) {
            message = safe(plugin.getMessagesConfig().getString("chat_status_locked"), "{prefix} &cThe chat is locked.");
        } else {
            message = safe(plugin.getMessagesConfig().getString("chat_status_unlocked"), "{prefix} &aThe chat is unlocked.");
        }

        // The prefix is put in before the colours are translated, so & codes inside the prefix are
        // translated too: "&b[X]" becomes a coloured "[X]".
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{prefix}", prefix)));
        // Returning true keeps Bukkit from sending the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // No tab completion for chatstatus command
        return Collections.emptyList();
    }

    private static String safe(String value, String fallback) {
        // Text made only of whitespace counts as missing, so "  " gives the fallback.
        return (value == null || value.isBlank()) ? fallback : value;
    }
}
