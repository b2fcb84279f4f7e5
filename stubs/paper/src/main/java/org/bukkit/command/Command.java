// Stand-in for the Paper server API (not Paper itself): only the members that the plugins and bStats call.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    String permission;
    String permissionMessage;

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }
}
