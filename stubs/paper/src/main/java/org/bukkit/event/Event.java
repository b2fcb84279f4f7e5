// Stand-in for the Paper server API (not Paper itself): only the members that the plugins and bStats call.
package org.bukkit.event;

public abstract class Event {
}
