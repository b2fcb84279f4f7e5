/*
 * Handles /unlock and its alias /chatunlock for holders of chatlocker.unlock, mirroring the lock
 * command. With no argument it sends UNLOCK to the player's current server. With all it sends
 * UNLOCK to every registered server, broadcasts the bungee_unlock_all message and posts a green
 * Discord embed. Any other argument is looked up as a server name. The payload layout matches the
 * lock command's and differs only in the action string.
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

public class BungeeUnlockCommand extends Command {

    private final BungeeLocker plugin;

    public BungeeUnlockCommand(BungeeLocker plugin) {
        super("unlock", "chatlocker.unlock", "chatunlock");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        // Fetched up front, though only the all branch substitutes it for {prefix}.
        String prefix = plugin.getMessagesConfig().getString("prefix");

        if (args.length == 0) {
            // Console has no connected server, so the no-argument form needs a player.
            if (!(sender instanceof ProxiedPlayer)) {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Uso: /unlock <server> o /unlock all."));
                return;
            }
            ProxiedPlayer player = (ProxiedPlayer) sender;
            ServerInfo server = player.getServer().getInfo();
            sendChatControlMessage(server, "UNLOCK", sender.getName());
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aHas enviado la solicitud de desbloqueo al servidor &b" + server.getName())));
        } else if (args.length == 1) {
            String target = args[0];
            // Compared ignoring case, which also means a server literally named all cannot be
            // unlocked on its own.
            if (target.equalsIgnoreCase("all")) {
                // Walks the proxy's whole server map and sends to every entry with no filtering.
                for (ServerInfo server : ProxyServer.getInstance().getServers().values()) {
                    sendChatControlMessage(server, "UNLOCK", sender.getName());
                }

                String message = ChatColor.translateAlternateColorCodes('&', plugin.getMessagesConfig().getString("bungee_unlock_all").replace("{prefix}", prefix));
                // A single proxy-wide broadcast reaches all players at once, so it sits outside
                // the loop rather than repeating per server.
                ProxyServer.getInstance().broadcast(new TextComponent(message));

                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aHas enviado la solicitud de desbloqueo a todos los servidores.")));

                // Discord is told only about unlocks of all servers. The null check covers an
                // enabled flag whose URL was blank.
                if (plugin.isWebhookEnabled() && plugin.getDiscordWebhook() != null) {
                    EmbedObject embed = new EmbedObject()
                            .setTitle("Chat Unlocked")
                            .setDescription("The chat has been unlocked by **" + sender.getName() + "** on all servers.")
                            .setColor(0x00FF00);
                    plugin.getDiscordWebhook().sendEmbed(embed);
                }
            } else {
                // A null result means no server by that name exists on the proxy, and nothing is
                // sent.
                ServerInfo server = ProxyServer.getInstance().getServerInfo(target);
                if (server != null) {
                    sendChatControlMessage(server, "UNLOCK", sender.getName());
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', "&aHas enviado la solicitud de desbloqueo al servidor &b" + server.getName())));
                } else {
                    sender.sendMessage(new TextComponent(ChatColor.RED + "Servidor no encontrado."));
                }
            }
        } else {
            // Reached with two or more arguments; extra words are not joined into a server name.
            sender.sendMessage(new TextComponent(ChatColor.RED + "Uso: /unlock [all|<server>]"));
        }
    }

    /**
     * Writes subchannel ChatControl, the action, and the sender name as three length-prefixed
     * writeUTF strings, which the receiver must read in that same order. An IOException prints its
     * trace and drops the message.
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
