package org.zalnovel.chatLocker;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ChatStatusCommand implements CommandExecutor {

    private final ChatLocker plugin;

    public ChatStatusCommand(ChatLocker plugin) {
        this.plugin = plugin;
    }

    /**
     * This always returns true, so Bukkit never prints the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String message;
        // The prefix replaces "{prefix}" before '&' translation, so color codes in it also apply.
        String prefix = plugin.getMessagesConfig().getString("prefix");

        // Verificar si el chat está bloqueado o desbloqueado y obtener el mensaje correspondiente
        if (plugin.isChatLocked()) {
            message = plugin.getMessagesConfig().getString("chat_status_locked");
        } else {
            message = plugin.getMessagesConfig().getString("chat_status_unlocked");
        }

        // Enviar el mensaje con el prefijo correspondiente
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("{prefix}", prefix)));
        return true;
    }
}
