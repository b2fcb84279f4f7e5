// Stand-in for the Paper server API (not Paper itself): only the members that the plugins and bStats call.
package org.bukkit.plugin.messaging;

public final class PluginMessageListenerRegistration {
    private final String channel;
    private final PluginMessageListener listener;

    public PluginMessageListenerRegistration(String channel, PluginMessageListener listener) {
        this.channel = channel;
        this.listener = listener;
    }

    public String getChannel() {
        return channel;
    }

    public PluginMessageListener getListener() {
        return listener;
    }
}
