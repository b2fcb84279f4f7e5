/*
 * Plugin entry point: on enable it writes the default config.yml, copies messages.yml if absent
 * and loads it, optionally builds a Discord webhook client, then registers the chat listener and
 * the lock, unlock and chatstatus executors. Each is handed this instance, so it reaches the
 * shared lock flag and the loaded messages through the accessors below.
 */
package org.zalnovel.chatLocker;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ChatLocker extends JavaPlugin {

    /**
     * Volatile because the chat listener reads it from the asynchronous chat event thread.
     */
    private volatile boolean chatLocked = false;
    private FileConfiguration messagesConfig;

    private DiscordWebhook discordWebhook;
    private boolean isWebhookEnabled;
    private String webhookUrl;

    @Override
    public void onEnable() {
        // Guardar los valores por defecto de config.yml si no existen
        saveDefaultConfig();

        // Crear el archivo messages.yml si no existe
        File messagesFile = new File(getDataFolder(), "messages.yml");
        // Only copied when missing, and with replace set to false, so a server's edited
        // messages.yml is kept.
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }

        // Cargar el archivo messages.yml
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        // Obtener la configuración de Discord Webhook
        isWebhookEnabled = getConfig().getBoolean("discord.enabled");
        webhookUrl = getConfig().getString("discord.webhook_url");

        // Crear la instancia de DiscordWebhook si está habilitado
        if (isWebhookEnabled && webhookUrl != null && !webhookUrl.isEmpty()) {
            discordWebhook = new DiscordWebhook(webhookUrl, "ChatLocker");
        } else {
            getLogger().warning("Discord webhook not configured or disabled.");
        }

        // Registrar los eventos y comandos
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getCommand("lock").setExecutor(new LockCommand(this));
        getCommand("unlock").setExecutor(new UnlockCommand(this));
        getCommand("chatstatus").setExecutor(new ChatStatusCommand(this));

        getLogger().info("ChatLocker has been enabled!");
    }

    public boolean isChatLocked() {
        return chatLocked;
    }

    public void setChatLocked(boolean chatLocked) {
        this.chatLocked = chatLocked;
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    /**
     * Null when onEnable skipped creation, for example with discord.enabled false or a blank
     * webhook_url.
     */
    public DiscordWebhook getDiscordWebhook() {
        return discordWebhook;
    }

    public boolean isWebhookEnabled() {
        return isWebhookEnabled;
    }
}
