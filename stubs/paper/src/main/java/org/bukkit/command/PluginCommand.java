// Stand-in for the Paper server API (not Paper itself): only the members that the plugins and bStats call.
package org.bukkit.command;

import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /** Refuses a sender without the command's permission, then hands the command to its executor. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessage != null ? permissionMessage
                    : ChatColor.RED + "You do not have permission to perform this command.");
            return true;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** The stand-in's console completes nothing, so the completer is not kept. */
    public void setTabCompleter(TabCompleter completer) {
    }
}
