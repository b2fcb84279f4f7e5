// Stand-in for the BungeeCord proxy (not the proxy itself), over the real bungeecord-api.
package stubs.bungeecord;

import java.io.*;
import java.lang.reflect.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stands in for the BungeeCord proxy; it is not the real proxy. A ProxyServer over the real
 * bungeecord-api: the real PluginManager loads the plugins in {@code <folder>/plugins}, players and
 * backend servers are only names, and everything sent to them is printed as a line.
 */
public class BungeeStub extends ProxyServer {

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentSkipListMap<>();
    private final Set<String> channels = new LinkedHashSet<>();
    private final CommandSender console = fake(CommandSender.class, "CONSOLE", null, null);
    private final ProxyConfig config = fake(ProxyConfig.class, "config", null, null);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final TaskScheduler scheduler = fake(TaskScheduler.class, "scheduler", null, null);
    private final PluginManager pluginManager;

    public BungeeStub(File folder, PrintStream out, String... servers) {
        this.folder = folder;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println(record.getLevel() + " " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }
            public void flush() { out.flush(); }
            public void close() { }
        });
        File bStats = new File(getPluginsFolder(), "bStats/config.yml");
        bStats.getParentFile().mkdirs();
        try {
            if (!bStats.exists()) {
                Files.writeString(bStats.toPath(), "enabled: false\n");
            }
            // ProxyServer.setInstance refuses a second proxy in the same JVM.
            Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, this);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        pluginManager = new PluginManager(this);
        for (String name : servers) {
            this.servers.put(name, fake(ServerInfo.class, name, null, null));
        }
    }

    public void start() {
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** One console line: join NAME SERVER [PERMISSION...], as NAME COMMAND, or a console command. */
    public void line(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join") && words.length >= 3) {
            ServerInfo info = Objects.requireNonNull(servers.get(words[2]), "no server " + words[2]);
            Set<String> permissions = Set.copyOf(Arrays.asList(words).subList(3, words.length));
            players.put(words[1], fake(ProxiedPlayer.class, words[1], permissions, fake(Server.class, words[2], null, info)));
        } else if (words[0].equals("as") && words.length >= 3) {
            ProxiedPlayer player = Objects.requireNonNull(players.get(words[1]), "no player " + words[1]);
            dispatch(player, line.trim().split("\\s+", 3)[2]);
        } else {
            dispatch(console, line.trim());
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) {
            sender.sendMessage("Unknown command");
        }
    }

    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        BungeeStub proxy = new BungeeStub(new File(args[0]), out, Arrays.copyOfRange(args, 1, args.length));
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                proxy.line(line);
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
        proxy.stop();
    }

    private void receive(String receiver, Object message) {
        String text = message instanceof BaseComponent[] components ? BaseComponent.toLegacyText(components)
                : message instanceof BaseComponent component ? component.toLegacyText() : String.valueOf(message);
        out.println("[" + receiver + "] " + text);
    }

    private void deliver(Object message) {
        receive("CONSOLE", message);
        players.keySet().forEach(name -> receive(name, message));
    }

    /** Answers the members of an interface that are used, and null, false or 0 for the rest. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> kind, String name, Set<String> permissions, Object server) {
        return (T) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (self, method, args) -> {
            Object last = args == null ? null : args[args.length - 1];
            switch (method.getName()) {
                case "getName", "toString":
                    return name;
                case "equals":
                    return self == last;
                case "hashCode":
                    return System.identityHashCode(self);
                case "hasPermission":
                    return permissions == null || permissions.contains(last);
                case "getServer", "getInfo":
                    return server;
                case "sendMessage", "sendMessages":
                    for (Object message : last instanceof String[] lines ? lines : new Object[] {last}) {
                        receive(name, message);
                    }
                    return null;
                case "runAsync":
                    executor.execute((Runnable) last);
                    return null;
                case "schedule", "cancel":
                    // Scheduling or cancelling a delayed or repeating task throws in this stub,
                    // unlike BungeeCord's scheduler, which runs it; only runAsync works, on a
                    // cached thread pool.
                    throw new UnsupportedOperationException(method.toString());
                case "sendData":
                    // Plugin messages are printed as "server <- channel hex" instead of being sent
                    // to the backend, and true is answered.
                    out.println(name + " <- " + args[0] + " " + HexFormat.of().formatHex((byte[]) args[1]));
                    return true;
                default:
                    Class<?> type = method.getReturnType();
                    // Any other member gives an empty list, null, false or zero, so for example a
                    // player's UUID is null here, where BungeeCord gives a real value.
                    return Collection.class.isAssignableFrom(type) ? List.of()
                            : type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            }
        });
    }

    public String getName() { return "BungeeCord"; }
    public String getVersion() { return "1.21-R0.4-stub"; }
    /**
     * Only no_permission has a fixed text; every other key comes back as the key and its
     * arguments, unlike BungeeCord, which looks it up in its translations.
     */
    public String getTranslation(String name, Object... args) {
        return name.equals("no_permission") ? "You do not have permission to execute this command!"
                : name + " " + Arrays.toString(args);
    }
    public Logger getLogger() { return logger; }
    public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    /**
     * Lookup by UUID always gives null here, as do matchPlayer and constructServerInfo below,
     * where BungeeCord finds or builds the object.
     */
    public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    public Map<String, ServerInfo> getServers() { return servers; }
    public ServerInfo getServerInfo(String name) { return servers.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConfigurationAdapter getConfigurationAdapter() { return null; }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    public ReconnectHandler getReconnectHandler() { return null; }
    public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    public void stop(String reason) { stop(); }
    public void registerChannel(String channel) { channels.add(channel); }
    public void unregisterChannel(String channel) { channels.remove(channel); }
    public Collection<String> getChannels() { return channels; }
    /**
     * No game or protocol version is reported: null and 0, unlike a running proxy.
     */
    public String getGameVersion() { return null; }
    public int getProtocolVersion() { return 0; }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public TaskScheduler getScheduler() { return scheduler; }
    public int getOnlineCount() { return players.size(); }
    public void broadcast(String message) { deliver(message); }
    public void broadcast(BaseComponent... message) { deliver(message); }
    public void broadcast(BaseComponent message) { deliver(message); }
    public Collection<String> getDisabledCommands() { return List.of(); }
    public ProxyConfig getConfig() { return config; }
    public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
    public Title createTitle() { return null; }
    public Unsafe unsafe() { return null; }
}
