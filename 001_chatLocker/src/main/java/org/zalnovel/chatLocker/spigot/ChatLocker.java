/*
 * Runs the chat lock on a server. On enable it wires the lock, unlock and chatstatus commands, a
 * chat listener and the BungeeCord plugin channel, then reads config.yml and messages.yml into
 * fields that the handlers read through getters. The shared state is the chatLocked flag:
 * LockCommand and UnlockCommand set it, and other code reads it through isChatLocked. The commands
 * also start and stop an action bar timer held here, and use the webhook built here when it is
 * configured. An async task reports newer releases, and blocked messages can be appended to
 * locked-chat.log off the main thread.
 */
package org.zalnovel.chatLocker.spigot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.zalnovel.chatLocker.common.update.ModrinthUpdateChecker;
import org.zalnovel.chatLocker.libs.bstats.bukkit.Metrics;
import org.zalnovel.chatLocker.spigot.commands.ChatStatusCommand;
import org.zalnovel.chatLocker.spigot.commands.LockCommand;
import org.zalnovel.chatLocker.spigot.commands.UnlockCommand;
import org.zalnovel.chatLocker.spigot.listeners.ChatControlPluginMessageListener;
import org.zalnovel.chatLocker.spigot.listeners.ChatListener;
import org.zalnovel.chatLocker.spigot.tasks.ActionBarTask;
import org.zalnovel.chatLocker.spigot.webhook.DiscordWebhook;

public final class ChatLocker extends JavaPlugin {

    /**
     * Declared volatile so a value written on one thread is seen by reads on any other thread
     * without locking.
     */
    private volatile boolean chatLocked = false;
    private FileConfiguration messagesConfig;
    private DiscordWebhook discordWebhook;

    private boolean isActionBarEnabled;
    private boolean isWebhookEnabled;
    private boolean isBlockAdvancementsEnabled;
    private boolean isShowLockedMessageEnabled;
    private boolean isLogLockedMessagesEnabled;

    /**
     * Stays null until startActionBarTask runs, and is null again after stopActionBarTask, so the
     * start method can tell whether a timer already exists.
     */
    private BukkitTask actionBarTask;

    // Formato de fecha para los logs
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    @Override
    public void onEnable() {
        // Register commands
        registerCommands();

        // Update checker: comprueba la última versión y notifica por consola
        // Runs async to avoid blocking the main thread.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            // Runs on a scheduler worker thread. A failed result is logged as a warning and the
            // version comparison is skipped.
            var res = ModrinthUpdateChecker.check();
            if (!res.success()) {
                getLogger().warning("[Update] " + res.error());
                return;
            }
            String current = getDescription().getVersion();
            // A negative result means the installed version sorts before the latest published one,
            // and only that case logs a notice.
            if (ModrinthUpdateChecker.compareVersions(current, res.latestVersion()) < 0) {
                getLogger().info("[Update] Nueva versión disponible: " + res.latestVersion() + " (actual: " + current + ")");
            }
        });

        // Register listeners
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);

        // Register BungeeCord channel listener
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord",
                new ChatControlPluginMessageListener(this));
        // Registering the outgoing channel lets this plugin send on BungeeCord; the incoming
        // registration above only receives.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");

        // Save default config
        saveDefaultConfig();

        int pluginId = 29385;
        new Metrics(this, pluginId);

        // Load messages configuration
        loadMessagesConfig();

        // Load configuration settings
        isActionBarEnabled = getConfig().getBoolean("actionbar.enabled", getConfig().getBoolean("settings.actionbar.enabled", true));
        // Each flag reads the flat key first and uses the nested settings key as its default. For
        // example, with only settings.discord-webhook.enabled: true present, the inner lookup
        // returns true and the outer lookup returns it, so the webhook is on. With neither key
        // set, the webhook is off and the action bar is on.
        isWebhookEnabled = getConfig().getBoolean("discord.enabled", getConfig().getBoolean("settings.discord-webhook.enabled", false));

        // Setup Discord webhook if enabled
        String url = getConfig().getString("discord.webhook_url",
                getConfig().getString("settings.discord-webhook.url"));
        // The webhook exists only when the flag is on and the URL is not blank. Otherwise
        // getDiscordWebhook stays null, and the commands check for that before sending.
        if (isWebhookEnabled && url != null && !url.isBlank()) {
            discordWebhook = new DiscordWebhook(url);
        }

        isBlockAdvancementsEnabled = getConfig().getBoolean("block_advancements", true);
        isShowLockedMessageEnabled = getConfig().getBoolean("show_locked_message", true);
        isLogLockedMessagesEnabled = getConfig().getBoolean("log_locked_messages", false);

        if (isLogLockedMessagesEnabled) {
            getLogger().info("El registro de mensajes bloqueados está activado.");
        }
    }

    /**
     * Each command gets one handler as both executor and tab completer, plus a permission node and
     * a denial text. Bukkit's getCommand returns null for a name not declared in plugin.yml, and
     * that command is then skipped.
     */
    private void registerCommands() {
        // LockCommand and TabCompleter
        LockCommand lockCommand = new LockCommand(this);
        PluginCommand lockPluginCommand = getCommand("lock");
        if (lockPluginCommand != null) {
            lockPluginCommand.setExecutor(lockCommand);
            lockPluginCommand.setTabCompleter(lockCommand);
            lockPluginCommand.setPermission("chatlocker.lock");
            lockPluginCommand.setPermissionMessage(ChatColor.RED + "You do not have permission to use this command.");
        }

        // UnlockCommand and TabCompleter
        UnlockCommand unlockCommand = new UnlockCommand(this);
        PluginCommand unlockPluginCommand = getCommand("unlock");
        if (unlockPluginCommand != null) {
            unlockPluginCommand.setExecutor(unlockCommand);
            unlockPluginCommand.setTabCompleter(unlockCommand);
            unlockPluginCommand.setPermission("chatlocker.unlock");
            unlockPluginCommand.setPermissionMessage(ChatColor.RED + "You do not have permission to use this command.");
        }

        // ChatStatusCommand and TabCompleter
        ChatStatusCommand chatStatusCommand = new ChatStatusCommand(this);
        PluginCommand chatStatusPluginCommand = getCommand("chatstatus");
        if (chatStatusPluginCommand != null) {
            chatStatusPluginCommand.setExecutor(chatStatusCommand);
            chatStatusPluginCommand.setTabCompleter(chatStatusCommand);
            chatStatusPluginCommand.setPermission("chatlocker.status");
            chatStatusPluginCommand.setPermissionMessage(ChatColor.RED + "You do not have permission to use this command.");
        }
    }

    /**
     * Cancels the repeating action bar timer so it does not keep running after the plugin stops.
     * If no timer was started, the call does nothing.
     */
    @Override
    public void onDisable() {
        // Plugin shutdown logic
        stopActionBarTask();
    }

    private void loadMessagesConfig() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        // The bundled file is copied only when none exists on disk, so an edited messages.yml is
        // kept and the file on disk is always the one parsed.
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public boolean isChatLocked() {
        return chatLocked;
    }

    public void setChatLocked(boolean chatLocked) {
        this.chatLocked = chatLocked;
    }

    public boolean isActionBarEnabled() {
        return isActionBarEnabled;
    }

    public boolean isWebhookEnabled() {
        return isWebhookEnabled;
    }

    public boolean isBlockAdvancementsEnabled() {
        return isBlockAdvancementsEnabled;
    }

    public boolean isShowLockedMessageEnabled() {
        return isShowLockedMessageEnabled;
    }

    public boolean isLogLockedMessagesEnabled() {
        return isLogLockedMessagesEnabled;
    }

    public DiscordWebhook getDiscordWebhook() {
        return discordWebhook;
    }

    /**
     * Returns at once when logging is off. Otherwise it appends one line per blocked message,
     * shaped like "[yyyy/MM/dd HH:mm:ss] name: text", on a worker thread so disk I/O does not
     * stall the caller.
     */
    public void logLockedMessage(String playerName, String message) {
        if (!isLogLockedMessagesEnabled()) {
            return;
        }

        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                Path logFile = new File(getDataFolder(), "locked-chat.log").toPath();
                // Files.write with CREATE makes the file but not its parent folders, so the data
                // folder is created first.
                Files.createDirectories(logFile.getParent());

                String timestamp = dtf.format(LocalDateTime.now());
                String logEntry = "[" + timestamp + "] " + playerName + ": " + message + System.lineSeparator();

                // CREATE with APPEND makes the file on first use and adds to its end after that,
                // so earlier entries are kept.
                Files.write(logFile, logEntry.getBytes(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException e) {
                getLogger().warning("No se pudo escribir en el archivo locked-chat.log: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Schedules a new timer only when none exists or the last one was cancelled, so repeated locks
     * do not stack timers. The task starts with no delay and repeats every 20 ticks.
     */
    public void startActionBarTask() {
        if (actionBarTask == null || actionBarTask.isCancelled()) {
            actionBarTask = new ActionBarTask(this).runTaskTimer(this, 0, 20);
        }
    }

    /**
     * Clearing the field after cancelling lets the next start create a fresh timer.
     */
    public void stopActionBarTask() {
        if (actionBarTask != null && !actionBarTask.isCancelled()) {
            actionBarTask.cancel();
            actionBarTask = null;
        }
    }
}
