// Stand-in for the Paper server API (not Paper itself): only the members that the plugins and bStats call.
package io.papermc.paper.advancement;

public interface AdvancementDisplay {
    boolean doesAnnounceToChat();
}
