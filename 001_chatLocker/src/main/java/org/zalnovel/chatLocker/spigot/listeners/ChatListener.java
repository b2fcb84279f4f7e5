/*
 * While the plugin's lock flag is set, blocks chat from players without the bypass permission,
 * tells them chat is locked and logs what they tried to send. The legacy and Paper async chat
 * events both go through one shared check at HIGHEST priority. While locked, and with advancement
 * blocking enabled, chat announcements for advancements are also suppressed. On join, a player
 * with one fixed name is shown the plugin version.
 */
package org.zalnovel.chatLocker.spigot.listeners;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.zalnovel.chatLocker.spigot.ChatLocker;

public class ChatListener implements Listener {

    private final ChatLocker plugin;
    private static final String BYPASS_PERMISSION = "chatlocker.bypass";

    public ChatListener(ChatLocker plugin) {
        this.plugin = plugin;
    }

    /**
     * Takes the event as Cancellable so that both chat event types can share this check; nothing
     * happens while chat is unlocked.
     */
    private void handleChat(Player player, String message, Cancellable event) {
        if (this.plugin.isChatLocked()) {
            if (player.hasPermission(BYPASS_PERMISSION)) {
                return;
            }

            event.setCancelled(true);
            sendLockedMessage(player);
            // Logging follows cancellation, so every blocked attempt is recorded even when the
            // notice is turned off.
            this.plugin.logLockedMessage(player.getName(), message);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChatLegacy(AsyncPlayerChatEvent event) {
        handleChat(event.getPlayer(), event.getMessage(), event);
    }

    /**
     * Unlike the legacy handler, this one skips events that an earlier handler has already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        // The message component is flattened to plain text, so the log gets readable text without
        // formatting.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        handleChat(event.getPlayer(), message, event);
    }

    @EventHandler
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        if (!this.plugin.isChatLocked()) {
            return;
        }

        if (!this.plugin.isBlockAdvancementsEnabled()) {
            return;
        }

        Advancement advancement = event.getAdvancement();

        AdvancementDisplay display = advancement.getDisplay();
        // Advancements without a display, or ones that are not announced to chat, are left
        // unchanged.
        if (display != null && display.doesAnnounceToChat()) {
            // A null message removes the chat broadcast for this advancement.
            event.message(null);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only an exact, case-sensitive match on this name gets the notice.
        if (player.getName().equals("ExampleDev")) {
            String version = this.plugin.getDescription().getVersion();
            player.sendMessage(
                    Component.text("§9[Plugin-Management] §7Este Servidor utiliza tu Plugin: §aChatLocker §dv" + version)
            );
        }
    }

    private void sendLockedMessage(Player player) {
        if (!this.plugin.isShowLockedMessageEnabled()) {
            return;
        }

        String message = this.plugin.getMessagesConfig().getString("chat_is_locked");
        String prefix = this.plugin.getMessagesConfig().getString("prefix");

        // If either config key is missing, no notice is sent, because no fallback text is used
        // here.
        if (message != null && prefix != null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{prefix}", prefix)));
        }
    }
}
