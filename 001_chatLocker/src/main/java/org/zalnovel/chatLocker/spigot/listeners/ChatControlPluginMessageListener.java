/*
 * Receives BungeeCord plugin messages and, for the ChatControl sub-channel, locks or unlocks chat
 * through the plugin's shared lock flag. Each message carries three UTF strings read in order:
 * sub-channel, action and sender name. The action is handed to the main server thread, which flips
 * the flag, starts or stops the action bar task and broadcasts a configured message. An action
 * that matches the current state changes nothing.
 */
package org.zalnovel.chatLocker.spigot.listeners;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.zalnovel.chatLocker.spigot.ChatLocker;

public class ChatControlPluginMessageListener implements PluginMessageListener {
    private final ChatLocker plugin;

    public ChatControlPluginMessageListener(ChatLocker plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!"BungeeCord".equals(channel)) {
            return;
        }

        // A payload that ends before all three strings are read throws IOException, and the
        // message is dropped silently.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            String subChannel = in.readUTF();
            if (!"ChatControl".equalsIgnoreCase(subChannel)) {
                return;
            }

            String action = in.readUTF();
            String senderName = in.readUTF();

            // Only the reading happens in the messaging callback; the state change and broadcast
            // run later as a scheduled task on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> handleAction(action, senderName));
        } catch (IOException ignored) {
        }
    }

    private void handleAction(String action, String senderName) {
        String prefix = safe(plugin.getMessagesConfig().getString("prefix"), "&b[&6ChatLocker&b]");

        if ("LOCK".equalsIgnoreCase(action)) {
            // A repeated LOCK returns here, so it neither re-announces nor starts a second action
            // bar task.
            if (plugin.isChatLocked()) {
                return;
            }

            plugin.setChatLocked(true);
            if (plugin.isActionBarEnabled()) {
                plugin.startActionBarTask();
            }

            // With prefix "&b[&6ChatLocker&b]" and sender "Admin", a template "{prefix} locked by
            // {sender}" becomes "&b[&6ChatLocker&b] locked by Admin" before the & codes are
            // converted.
            String lockedMessage = safe(
                    plugin.getMessagesConfig().getString("chat_locked"),
                    "{prefix} &cThe chat has been locked."
            ).replace("{prefix}", prefix).replace("{sender}", senderName);
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', lockedMessage));
            return;
        }

        // Any action other than LOCK or UNLOCK, in any letter case, is ignored.
        if ("UNLOCK".equalsIgnoreCase(action)) {
            if (!plugin.isChatLocked()) {
                return;
            }

            plugin.setChatLocked(false);
            // The stop call is made even when the action bar setting is off.
            plugin.stopActionBarTask();

            String unlockedMessage = safe(
                    plugin.getMessagesConfig().getString("chat_unlocked"),
                    "{prefix} &aThe chat has been unlocked."
            ).replace("{prefix}", prefix).replace("{sender}", senderName);
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', unlockedMessage));
        }
    }

    private static String safe(String value, String fallback) {
        // Null, empty and whitespace-only config values all fall back.
        return (value == null || value.isBlank()) ? fallback : value;
    }
}
