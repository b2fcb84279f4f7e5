package org.zalnovel.chatLocker;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Cancels chat from players without the bypass permission while the plugin's lock flag is set.
 */
public class ChatListener implements Listener {
    private final ChatLocker plugin;

    // Constante que define el permiso de bypass para no bloquear el chat a StaffUsers
    private static final String BYPASS_PERMISSION = "chatlocker.bypass";

    public ChatListener(ChatLocker plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // This event can fire on an asynchronous chat thread, so the handler only reads the lock
        // flag and config and messages the sender.
        if (plugin.isChatLocked()) {
            Player player = event.getPlayer();

            // Excluir a los jugadores con el permiso de bypass
            if (!player.hasPermission(BYPASS_PERMISSION)) {
                // Cancelling drops the message for every recipient, and only the sender gets the
                // locked notice.
                event.setCancelled(true);
                String message = plugin.getMessagesConfig().getString("chat_is_locked");
                String prefix = plugin.getMessagesConfig().getString("prefix");
                // The prefix is put into "{prefix}" before the '&' codes are translated, so codes
                // inside the prefix are colored too.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{prefix}", prefix)));
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Verificar si el jugador es el autor del plugin
        if (player.getName().equals("ExampleAuthor")) {
            // Obtener la versión del plugin desde la descripción del plugin
            String version = plugin.getDescription().getVersion();

            // Crear el mensaje con el formato dado
            String message = "&9[Plugin-Management] &7Este Servidor utiliza tu Plugin: &aChatLocker &dv" + version;

            // Enviar el mensaje al jugador
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }
    }
}
