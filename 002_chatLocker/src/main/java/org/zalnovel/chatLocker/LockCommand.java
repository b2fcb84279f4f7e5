package org.zalnovel.chatLocker;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles /lock, and through UnlockCommand /unlock. The permission is checked by plugin.yml.
 */
public class LockCommand implements CommandExecutor {

    private final ChatLocker plugin;
    // true for /lock, false for /unlock
    private final boolean lock;

    public LockCommand(ChatLocker plugin) {
        this(plugin, true);
    }

    LockCommand(ChatLocker plugin, boolean lock) {
        this.plugin = plugin;
        this.lock = lock;
    }

    /**
     * This always returns true, so Bukkit never prints the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String state = lock ? "locked" : "unlocked";
        String prefix = plugin.getMessagesConfig().getString("prefix");

        // The chat already is in the asked state: only the sender is told.
        if (plugin.isChatLocked() == lock) {
            String message = plugin.getMessagesConfig().getString("already_" + state);
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{prefix}", prefix)));
            return true;
        }

        plugin.setChatLocked(lock);
        String message = plugin.getMessagesConfig().getString("chat_" + state);
        plugin.getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{prefix}", prefix)));

        // The webhook is null when its URL is missing, even with the flag on.
        if (plugin.isWebhookEnabled() && plugin.getDiscordWebhook() != null) {
            plugin.getDiscordWebhook().sendMessage("The chat has been " + state + " by " + sender.getName() + ".");
        }
        return true;
    }
}
