/*
 * Sends a fixed action bar text to every online player on each run while chat is locked, and
 * cancels itself once the lock flag clears. The text is read from config and color-translated
 * once, in the constructor, so config changes only show up in a new task.
 */
package org.zalnovel.chatLocker.spigot.tasks;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.zalnovel.chatLocker.spigot.ChatLocker;

public class ActionBarTask extends BukkitRunnable {

    private final ChatLocker plugin;
    private final String message;

    public ActionBarTask(ChatLocker plugin) {
        this.plugin = plugin;
        String rawMessage = this.plugin.getMessagesConfig().getString("actionbar_locked");
        if (rawMessage != null) {
            this.message = ChatColor.translateAlternateColorCodes('&', rawMessage);
        } else {
            this.message = ChatColor.RED + "Chat locked";
        }
    }

    @Override
    public void run() {
        // Checking the flag on every run lets the task stop itself even if nothing else cancels
        // it.
        if (!this.plugin.isChatLocked()) {
            this.cancel();
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(this.message));
        }
    }
}
