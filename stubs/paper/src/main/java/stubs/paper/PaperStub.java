// Stand-in for the Paper server (not Paper itself): it loads the plugin jars of <server>/plugins through their
// plugin.yml and runs them on a console of typed lines, printing everything a player or the console receives.
package stubs.paper;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Console lines: a command line runs as the console; {@code join <name> [permission...]};
 * {@code as <name> <command line>}; {@code chat <name> <text>}; {@code advancement <name> <key>};
 * {@code message <channel> <hex bytes>}; {@code stop}.
 */
public final class PaperStub implements Server, PluginManager, Messenger, BukkitScheduler {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final File pluginsFolder;
    private final PrintStream out;
    private final Logger logger;
    private final Sender console = new Sender("CONSOLE", null);
    private final Map<String, Online> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();

    /** A new server folder gets bStats turned off, so nothing leaves this machine. */
    public PaperStub(File folder, PrintStream out) throws Exception {
        this.pluginsFolder = new File(folder, "plugins");
        this.out = out;
        this.logger = logger("");
        File bStatsConfig = new File(pluginsFolder, "bStats/config.yml");
        if (!bStatsConfig.exists()) {
            Files.createDirectories(bStatsConfig.getParentFile().toPath());
            Files.writeString(bStatsConfig.toPath(), "enabled: false\n");
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        PaperStub server = new PaperStub(new File(args.length > 0 ? args[0] : "server"), out);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.line(line);
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        }
        server.stop();
    }

    /** Loads every plugin jar of the plugins folder, registers its commands, then enables it. */
    public void start() throws Exception {
        // Jars load in the order listFiles gives, which is unspecified, and the depend and
        // softdepend entries of plugin.yml are not read, unlike Paper, which orders loading by
        // them.
        for (File jar : pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"))) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            URL pluginYml = loader.findResource("plugin.yml");
            if (pluginYml == null) {
                logger.warning("Skipping " + jar.getName() + ": no plugin.yml");
                continue;
            }
            PluginDescriptionFile description;
            try (InputStream in = pluginYml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(pluginsFolder, description.getName()), loader,
                    logger("[" + description.getName() + "] "));
            description.getCommands().forEach((name, properties) -> {
                Map<String, Object> settings = properties == null ? Map.of() : properties;
                PluginCommand command = new PluginCommand(name, plugin);
                command.setPermission((String) settings.get("permission"));
                command.setPermissionMessage((String) settings.get("permission-message"));
                commands.put(name.toLowerCase(), command);
                for (Object alias : (List<?>) settings.getOrDefault("aliases", List.of())) {
                    commands.put(alias.toString().toLowerCase(), command);
                }
            });
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            onMain(() -> {
                logger.info("Enabling " + plugin.getDescription().getFullName());
                plugin.setEnabled(true);
            });
        }
    }

    /** Runs one console line; returns once it and the main-thread tasks it queued have run. */
    public void line(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "join" -> onMain(() -> join(words[1], words.length > 2 ? words[2] : ""));
            case "as" -> onMain(() -> dispatch(player(words[1]), words[2]));
            case "chat" -> chat(player(words[1]), words[2]);
            case "advancement" -> onMain(() -> advancement(player(words[1]), words[2]));
            case "message" -> onMain(() -> dispatchIncomingMessage(
                    players.values().stream().findFirst().orElse(null), words[1], HexFormat.of().parseHex(words[2])));
            default -> onMain(() -> dispatch(console, line.trim()));
        }
    }

    public void stop() throws Exception {
        // Plugins are disabled in load order here, while Paper disables them in reverse order.
        onMain(() -> plugins.forEach(plugin -> {
            logger.info("Disabling " + plugin.getDescription().getFullName());
            plugin.setEnabled(false);
        }));
        main.shutdownNow();
        async.shutdown();
    }

    private void onMain(Runnable task) throws Exception {
        main.submit(task).get();
        main.submit(() -> { }).get();
    }

    private Online player(String name) {
        Online player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private void join(String name, String permissions) {
        Online player = new Online(name, new HashSet<>(Arrays.asList(permissions.split("\\s+"))));
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    /** Chat runs off the main thread, as on Paper; the line is delivered to everyone unless an event cancels it. */
    private void chat(Online player, String message) {
        AsyncPlayerChatEvent legacy = callEvent(new AsyncPlayerChatEvent(player, message));
        AsyncChatEvent chat = new AsyncChatEvent(player, Component.text(message));
        chat.setCancelled(legacy.isCancelled());
        if (!callEvent(chat).isCancelled()) {
            broadcastMessage("<" + player.getName() + "> " + PLAIN.serialize(chat.message()));
        }
    }

    private void advancement(Online player, String key) {
        AdvancementDisplay announcing = () -> true;
        PlayerAdvancementDoneEvent event = callEvent(new PlayerAdvancementDoneEvent(player, () -> announcing,
                Component.text(player.getName() + " has made the advancement [" + key + "]")));
        if (event.message() != null) {
            broadcastMessage(PLAIN.serialize(event.message()));
        }
    }

    private <T extends Event> T callEvent(T event) {
        for (RegisteredHandler registered : handlers) {
            boolean skip = registered.handler().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled();
            if (!skip && registered.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    registered.method().invoke(registered.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                            + registered.listener().getClass().getName(), e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        return event;
    }

    private Logger logger(String prefix) {
        Logger pluginLogger = Logger.getAnonymousLogger();
        pluginLogger.setUseParentHandlers(false);
        pluginLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println(record.getLevel() + " " + prefix + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return pluginLogger;
    }

    private Runnable logged(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, plugin.getDescription().getFullName() + " generated an exception in a task", e);
            }
        };
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed at false whatever the setting, where Paper reports the server's online-mode
        // setting.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player gets the line regardless of permissions, unlike Bukkit, which sends
        // it only to holders of the user broadcast permission; the count returned leaves out the
        // console.
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Finds the listener's @EventHandler methods; events reach them by priority. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, so a private or protected handler is never called here,
        // while Bukkit also scans the listener's declared methods; a plugin that is not enabled is
        // not refused either, unlike Bukkit.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(listener, method, handler));
            }
        }
        handlers.sort(Comparator.comparing((RegisteredHandler registered) -> registered.handler().priority()));
    }

    /** The stand-in sends no plugin messages, so an outgoing channel needs no record. */
    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Neither the channel name's form nor a repeated registration is checked, both of which
        // Bukkit rejects.
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(channel, listener);
        incoming.add(registration);
        return registration;
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : incoming) {
            if (registration.getChannel().equals(channel)) {
                // A listener's exception reaches the caller here, unlike Bukkit, which logs it and
                // goes on to the next listener.
                registration.getListener().onPluginMessageReceived(channel, source, message);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // No task is refused for a disabled plugin, unlike Bukkit, which throws.
        return new Task(main.submit(logged(plugin, task)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new Task(async.submit(logged(plugin, task)));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Ticks become wall-clock milliseconds at 50 each, so a delay of 20 runs one second after
        // the call regardless of server load; a period of zero or less throws
        // IllegalArgumentException from ScheduledExecutorService, where Bukkit treats zero as one
        // tick and a negative period as a single run.
        return new Task(main.scheduleAtFixedRate(logged(plugin, task), delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }

    private record RegisteredHandler(Listener listener, Method method, EventHandler handler) {
    }

    private record Task(Future<?> future) implements BukkitTask {
        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public void cancel() {
            future.cancel(false);
        }
    }

    /** The console, whose permissions are null: it holds every permission. */
    private class Sender implements CommandSender {
        private final String name;
        private final Set<String> permissions;

        Sender(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(PLAIN.serialize(message));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }
    }

    private final class Online extends Sender implements Player {
        private final UUID uniqueId;

        Online(String name, Set<String> permissions) {
            super(name, permissions);
            uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(ChatMessageType position, BaseComponent... components) {
                    String receiver = getName() + (position == ChatMessageType.ACTION_BAR ? " action bar" : "");
                    out.println("[" + receiver + "] " + BaseComponent.toLegacyText(components));
                }
            };
        }
    }
}
