// Stand-in for the Paper server API (not Paper itself): only the members that the plugins and bStats call.
package org.bukkit;

public enum ChatColor {
    RED(net.md_5.bungee.api.ChatColor.RED);

    private final net.md_5.bungee.api.ChatColor color;

    ChatColor(net.md_5.bungee.api.ChatColor color) {
        this.color = color;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
    }

    @Override
    public String toString() {
        return color.toString();
    }
}
