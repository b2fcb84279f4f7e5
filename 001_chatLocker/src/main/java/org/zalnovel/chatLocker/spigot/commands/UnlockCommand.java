/*
 * Reverses the lock command. A sender with the unlock permission, acting while the chat is locked,
 * clears the plugin's shared flag and broadcasts the chat_unlocked text. The command then stops
 * the action bar timer and posts a green embed when a webhook exists. Each early exit only
 * messages the sender and still returns true.
 */
package org.zalnovel.chatLocker.spigot.commands;

import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.zalnovel.chatLocker.spigot.ChatLocker;
import org.zalnovel.chatLocker.spigot.webhook.EmbedObject;

public class UnlockCommand implements CommandExecutor, TabCompleter {

    private final ChatLocker plugin;
    private static final String UNLOCK_PERMISSION = "chatlocker.unlock";

    public UnlockCommand(ChatLocker plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The prefix and all texts are looked up fresh on each call. They fall back to defaults
        // when an entry is missing or blank.
        String prefix = safe(plugin.getMessagesConfig().getString("prefix"), "&b[&6ChatLocker&b]");
        String noPermissionMessage = safe(plugin.getMessagesConfig().getString("no_permission"), "{prefix} &cYou do not have permission to use this command.");

        // Check if sender has permission
        if (!sender.hasPermission(UNLOCK_PERMISSION)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', noPermissionMessage.replace("{prefix}", prefix)));
            return true;
        }

        // Check if chat is already unlocked
        if (!plugin.isChatLocked()) {
            // Unlocking a chat that is already unlocked changes no state; it only informs the
            // sender.
            String alreadyUnlockedMessage = safe(plugin.getMessagesConfig().getString("already_unlocked"), "{prefix} &eThe chat is already unlocked.");
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', alreadyUnlockedMessage.replace("{prefix}", prefix)));
            return true;
        }

        // Unlock the chat
        plugin.setChatLocked(false);

        // Broadcast to all players
        String unlockedMessage = safe(plugin.getMessagesConfig().getString("chat_unlocked"), "{prefix} &aThe chat has been unlocked.");
        String formattedMessage = ChatColor.translateAlternateColorCodes('&', unlockedMessage.replace("{prefix}", prefix).replace("{sender}", sender.getName()));
        // The timer is stopped after the broadcast whatever the action bar setting is.
        // stopActionBarTask does nothing when no timer is running.
        plugin.getServer().broadcastMessage(formattedMessage);

        // Stop action bar task
        plugin.stopActionBarTask();

        // Send embed notification via webhook
        if (plugin.isWebhookEnabled() && plugin.getDiscordWebhook() != null) {
            String senderName = sender.getName();
            // 0x00FF00 is 65280 in decimal, which is pure green in the embed's RGB colour value.
            int color = 0x00FF00; // Green

            // Stays null for non-player senders, so the embed author then shows a name with no
            // icon.
            String avatarUrl = null;
            if (sender instanceof Player) {
                avatarUrl = "https://crafatar.com/avatars/" + ((Player) sender).getUniqueId();
            }

            // setAuthor muestra el nombre y el avatar de Minecraft del jugador
            EmbedObject embed = new EmbedObject()
                    .setTitle("Chat Unlocked")
                    .setDescription("The server chat has been unlocked by " + senderName + ".")
                    .setColor(color)
                    .setAuthor(senderName, null, avatarUrl); // (name, url, icon_url)
            plugin.getDiscordWebhook().sendEmbed(embed);
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // No tab completion for unlock command
        return Collections.emptyList();
    }

    /**
     * Null, empty or whitespace-only config values yield the fallback. Any other value is returned
     * as it is.
     */
    private static String safe(String value, String fallback) {
        return (value == null || value.isBlank()) ? fallback : value;
    }
}
