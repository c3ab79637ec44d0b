// A stand-in for the BungeeCord proxy, which is not served here: it opens no port and joins no
// server. It loads the plug-in jars in ./plugins with the API's own PluginManager and reads console
// lines from standard input:
//   join NAME            NAME connects (a PostLoginEvent goes through the PluginManager)
//   leave NAME           NAME disconnects
//   perm NAME NODE       NAME is granted that permission
//   NAME /COMMAND ARGS   NAME types that command
//   end                  (or the end of input) every plug-in's onDisable, then exit
// Every message a player receives is printed as "NAME <- TEXT". After each line it waits until the
// tasks handed to its scheduler have run. Members that neither the plug-in nor the PluginManager
// calls throw UnsupportedOperationException.

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class StandInProxy extends ProxyServer {

    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final File pluginsFolder = new File("plugins");
    // Online players by lower-case name, one object each.
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final ServerInfo lobby = standIn(ServerInfo.class, (self, method, args) -> method.getName().equals("getName") ? "lobby" : unsupported(method));
    private final Server lobbyConnection = standIn(Server.class, (self, method, args) -> method.getName().equals("getInfo") ? lobby : unsupported(method));
    private final ProxyConfig config = standIn(ProxyConfig.class, (self, method, args) -> method.getName().equals("isLogCommands") ? false : unsupported(method));
    // The main thread is one party; every pending task is another until it has run.
    private final Phaser pending = new Phaser(1);
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    /**
     * BungeeCord's scheduler returns a ScheduledTask that can be cancelled. Here runAsync and
     * schedule return null and ignore the plugin argument.
     */
    private final TaskScheduler scheduler = standIn(TaskScheduler.class, (self, method, args) -> switch (method.getName()) {
        case "runAsync" -> run((Runnable) args[1], 0, TimeUnit.MILLISECONDS);
        case "schedule" -> args.length == 4 ? run((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]) : unsupported(method);
        default -> unsupported(method);
    });
    private PluginManager pluginManager;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager = new PluginManager(proxy);
        proxy.pluginsFolder.mkdirs();
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        proxy.awaitTasks();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            try {
                proxy.console(line.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            proxy.awaitTasks();
        }
        // Only each plugin's onDisable runs here. BungeeCord's own shutdown also disconnects the
        // players.
        for (Plugin plugin : proxy.pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        System.exit(0);
    }

    private void console(String line) {
        String[] words = line.split(" +", 3);
        if (words.length == 2 && words[0].equals("join")) {
            ProxiedPlayer player = standIn(ProxiedPlayer.class, new Player(words[1]));
            players.put(words[1].toLowerCase(), player);
            pluginManager.callEvent(new PostLoginEvent(player, lobby, (event, error) -> { }));
        } else if (words.length == 2 && words[0].equals("leave")) {
            players.remove(words[1].toLowerCase());
        } else if (words.length == 3 && words[0].equals("perm") && getPlayer(words[1]) != null) {
            ((Player) Proxy.getInvocationHandler(getPlayer(words[1]))).permissions.add(words[2]);
        } else if (words.length >= 2 && words[1].startsWith("/") && getPlayer(words[0]) != null) {
            String command = line.substring(line.indexOf('/') + 1);
            if (!pluginManager.dispatchCommand(getPlayer(words[0]), command)) {
                OUT.println(words[0] + ": unknown command /" + command);
            }
        } else if (!line.isEmpty()) {
            OUT.println("not understood (or that player is not online): " + line);
        }
    }

    private ScheduledTask run(Runnable task, long delay, TimeUnit unit) {
        pending.register();
        executor.schedule(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                pending.arriveAndDeregister();
            }
        }, delay, unit);
        return null;
    }

    private void awaitTasks() {
        pending.arriveAndAwaitAdvance();
    }

    // A connected player: a name, the offline UUID made from it, granted permissions, the lobby.
    private class Player implements InvocationHandler {
        private final String name;
        private final UUID uuid;
        private final Set<String> permissions = ConcurrentHashMap.newKeySet();

        Player(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName": case "toString": return name;
                case "getUniqueId": return uuid;
                // Only nodes granted by a perm line count. A BungeeCord player also gets
                // permissions from the proxy's config groups and passes each check through a
                // PermissionCheckEvent, which this stub never fires.
                case "hasPermission": return permissions.contains((String) args[0]);
                // Every player is on the same fixed lobby, and getServer is never null. A
                // BungeeCord player's getServer is null until it has connected to a server.
                case "getServer": return lobbyConnection;
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                // Prints instead of sending to a client, and only the one-argument forms work.
                // Calls that start with a ChatMessageType or a sender UUID throw here, while
                // BungeeCord accepts them.
                case "sendMessage":
                    if (args.length != 1) return unsupported(method);
                    if (args[0] instanceof String text) {
                        print(ChatColor.stripColor(text));
                    } else if (args[0] instanceof BaseComponent component) {
                        print(render(component));
                    } else {
                        StringBuilder text = new StringBuilder();
                        for (BaseComponent component : (BaseComponent[]) args[0]) text.append(render(component));
                        print(text.toString());
                    }
                    return null;
                default: return unsupported(method);
            }
        }

        private void print(String text) {
            for (String line : text.split("\n", -1)) {
                OUT.println(name + " <- " + line);
            }
        }
    }

    // Plain text of a component and its extras; a part with a click or hover event is followed by it.
    private static String render(BaseComponent component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent part ? ChatColor.stripColor(part.getText()) : "");
        if (component.getExtra() != null) {
            component.getExtra().forEach(extra -> text.append(render(extra)));
        }
        if (component.getClickEvent() != null) {
            text.append(" [click: ").append(component.getClickEvent().getValue()).append(']');
        }
        if (component.getHoverEvent() != null) {
            text.append(" [hover: ");
            for (Content content : component.getHoverEvent().getContents()) {
                Object value = content instanceof Text hover ? hover.getValue() : content;
                if (value instanceof BaseComponent[] parts) {
                    for (BaseComponent part : parts) text.append(render(part));
                } else {
                    text.append(ChatColor.stripColor(String.valueOf(value)));
                }
            }
            text.append(']');
        }
        return text.toString();
    }

    private static <T> T standIn(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException(method.getName() + " is not part of the stand-in proxy");
    }

    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Returns the key itself. BungeeCord looks the key up in its message bundle and formats the
     * arguments into it.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>(players.values()); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name.toLowerCase()); }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * Always empty, while BungeeCord returns the commands disabled in its config.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return config; }

    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
