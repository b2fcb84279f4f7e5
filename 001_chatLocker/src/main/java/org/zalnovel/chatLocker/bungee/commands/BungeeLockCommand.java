/*
 * Handles /lock and its alias /chatlock for holders of chatlocker.lock. With no argument it
 * targets the player's current server. With all it targets every server the proxy knows,
 * broadcasts a notice and posts a Discord embed. With any other name it targets that one server.
 * Every target gets the same ChatControl LOCK plugin message from sendChatControlMessage.
 */
package org.zalnovel.chatLocker.bungee.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

import org.zalnovel.chatLocker.bungee.BungeeLocker;
import org.zalnovel.chatLocker.spigot.webhook.EmbedObject;

public class BungeeLockCommand extends Command {

    private final BungeeLocker plugin;

    public BungeeLockCommand(BungeeLocker plugin) {
        super("lock", "chatlocker.lock", "chatlock");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        // Read on every call but used only to fill {prefix} in the broadcast of the all branch.
        String prefix = plugin.getMessagesConfig().getString("prefix");

        if (args.length == 0) {
            // Only a player has a current server to fall back on, so console senders get the usage
            // text.
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Uso: /lock <server> o /lock all."));
                return;
            }
            ProxiedPlayer player = (ProxiedPlayer) sender;
            ServerInfo server = player.getServer().getInfo();
            sendChatControlMessage(server, "LOCK", sender.getName());
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aHas enviado la solicitud de bloqueo al servidor &b" + server.getName())));
        } else if (args.length == 1) {
            String target = args[0];
            // Matched case-insensitively, so ALL works too, and a server actually named all can
            // never be picked by name.
            if (target.equalsIgnoreCase("all")) {
                for (ServerInfo server : ProxyServer.getInstance().getServers().values()) {
                    sendChatControlMessage(server, "LOCK", sender.getName());
                }

                String message = ChatColor.translateAlternateColorCodes('&',
                        plugin.getMessagesConfig().getString("bungee_lock_all").replace("{prefix}", prefix));

                ProxyServer.getInstance().broadcast(new TextComponent(message));

                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aHas enviado la solicitud de bloqueo a todos los servidores.")));

                // Only the all branch posts to Discord. Both checks are needed because the flag
                // can be true while the webhook is null when the URL is blank.
                if (plugin.isWebhookEnabled() && plugin.getDiscordWebhook() != null) {
                    EmbedObject embed = new EmbedObject()
                            .setTitle("Chat Locked")
                            .setDescription("The chat has been locked by **" + sender.getName() + "** on all servers.")
                            .setColor(0xFF0000);
                    plugin.getDiscordWebhook().sendEmbed(embed);
                }
            } else {
                ServerInfo server = ProxyServer.getInstance().getServerInfo(target);
                if (server != null) {
                    sendChatControlMessage(server, "LOCK", sender.getName());
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aHas enviado la solicitud de bloqueo al servidor &b" + server.getName())));
                } else {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "Servidor no encontrado."));
                }
            }
        } else {
            sender.sendMessage(new TextComponent(ChatColor.RED + "Uso: /lock [all|<server>]"));
        }
    }

    /**
     * Packs three strings in a fixed order: subchannel ChatControl, then the action, then the
     * sender name, each as writeUTF's two-byte length plus modified UTF-8. The receiving server
     * must read them in that order. On IOException nothing is sent and only the stack trace is
     * printed.
     */
    private void sendChatControlMessage(ServerInfo server, String action, String senderName) {
        try (ByteArrayOutputStream b = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(b)) {
            out.writeUTF("ChatControl");
            out.writeUTF(action);
            out.writeUTF(senderName);
            server.sendData("BungeeCord", b.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
