/*
 * Runs the proxy side of chat locking. On enable it starts a background update check, loads
 * config.yml and messages.yml from the data folder, builds an optional Discord webhook, and
 * registers the lock and unlock commands. The commands read messages and webhook state back
 * through the getters, so loading must finish before they are registered, and onEnable keeps that
 * order. config is used only to set up the webhook, while messagesConfig and the webhook are
 * shared with both commands.
 */
package org.zalnovel.chatLocker.bungee;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.zalnovel.chatLocker.bungee.commands.BungeeLockCommand;
import org.zalnovel.chatLocker.bungee.commands.BungeeUnlockCommand;
import org.zalnovel.chatLocker.common.update.ModrinthUpdateChecker;
import org.zalnovel.chatLocker.libs.bstats.bungeecord.Metrics;
import org.zalnovel.chatLocker.spigot.webhook.DiscordWebhook;

public class BungeeLocker extends Plugin {

    private Configuration config;
    /**
     * Starts as an empty Configuration instead of null, so the commands can read keys from it
     * without a null check.
     */
    private Configuration messagesConfig = new Configuration();
    private DiscordWebhook discordWebhook;
    private boolean isWebhookEnabled;
    private String webhookUrl;

    @Override
    public void onEnable() {
        getLogger().info("ChatLocker BungeeCord version has been enabled!");
        // Update check (Modrinth) - runs async to avoid blocking startup
        getProxy().getScheduler().runAsync(this, () -> {
            // check never throws: any network or parse failure comes back as a Result with success
            // false and an error text, which is logged as a warning.
            var res = ModrinthUpdateChecker.check();
            if (!res.success()) {
                getLogger().warning("[Update] " + res.error());
                return;
            }
            var current = getDescription().getVersion();
            // Negative means the running version is older. For example, current 1.4.0 against
            // latest 1.4.2 differs at the third segment, 0 < 2, so the notice is logged; an equal
            // or newer local version logs nothing.
            if (ModrinthUpdateChecker.compareVersions(current, res.latestVersion()) < 0) {
                getLogger().info("[Update] Nueva versi\u00f3n disponible: " + res.latestVersion() + " (actual: " + current + ")");
            }
        });

        // Initialize bStats
        int pluginId = 29387;
        new Metrics(this, pluginId);

        // Order matters: loadWebhook reads config, which loadConfigs assigns.
        loadConfigs();
        loadWebhook();

        // Registers the channel name that both commands pass to sendData for their ChatControl
        // messages.
        getProxy().registerChannel("BungeeCord");

        getProxy().getPluginManager().registerCommand(this, new BungeeLockCommand(this));
        getProxy().getPluginManager().registerCommand(this, new BungeeUnlockCommand(this));
    }

    /**
     * Bundled defaults are copied only when a file is missing, so edited files are kept. A missing
     * resource or a failed copy is logged and loading goes on. A load failure leaves config null and
     * messagesConfig empty, because both loads share one try block.
     */
    private void loadConfigs() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // Load config.yml
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            try (InputStream in = getResourceAsStream("bungee/config.yml")) {
                if (in == null) {
                    getLogger().severe("Resource not found: bungee/config.yml");
                } else {
                    Files.copy(in, configFile.toPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Load messages.yml
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            try (InputStream in = getResourceAsStream("bungee/messages.yml")) {
                if (in == null) {
                    getLogger().severe("Resource not found: bungee/messages.yml");
                } else {
                    Files.copy(in, messagesFile.toPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
            messagesConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(messagesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadWebhook() {
        if (config == null) {
            getLogger().severe("Config is null. Could not load Discord webhook settings.");
            return;
        }
        // BungeeCord's getBoolean reads a missing key as false and getString reads it as an empty
        // string, hence the isEmpty test below.
        isWebhookEnabled = config.getBoolean("discord.enabled");
        webhookUrl = config.getString("discord.webhook_url");
        // If enabled is true but the URL is blank, isWebhookEnabled stays true while
        // discordWebhook stays null, so callers must check both.
        if (isWebhookEnabled && webhookUrl != null && !webhookUrl.isEmpty()) {
            discordWebhook = new DiscordWebhook(webhookUrl);
        } else {
            getLogger().warning("Discord webhook not configured or disabled.");
        }
    }

    /**
     * Empty when the YAML files could not be loaded.
     */
    public Configuration getMessagesConfig() {
        return messagesConfig;
    }

    public DiscordWebhook getDiscordWebhook() {
        return discordWebhook;
    }

    /**
     * Stays false when config failed to load, because loadWebhook returns before assigning it.
     */
    public boolean isWebhookEnabled() {
        return isWebhookEnabled;
    }
}
