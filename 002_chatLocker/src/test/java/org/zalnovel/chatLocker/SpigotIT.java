/*
 * Checks the Spigot build of the plugin in the Paper stub through printed output: default files,
 * lock and unlock with their refusals, chat status, blocked chat, the join greeting and Discord
 * messages. start(config) passes an optional config to startPaper and joins Steve, who may lock
 * and unlock, and Alex, who may not; only the last test turns the webhook on.
 */
package org.zalnovel.chatLocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.paper.PluginTestBase;

/** Jobs C1-C7: the Spigot plugin jar as the Paper stand-in loads it. */
class SpigotIT extends PluginTestBase {
    private static final String PREFIX = "§b[§6ChatLocker§b] ";

    /** Steve may lock and unlock, Alex may not. */
    private void start(String config) throws Exception {
        startPaper(config);
        paper.line("join Steve chatlocker.lock chatlocker.unlock");
        paper.line("join Alex");
    }

    @Test
    void enableWritesTheDefaultFilesWithTheWebhookOff() throws Exception {
        startPaper(null);
        Path dataFolder = folder.resolve("plugins/ChatLocker");
        // With no config given, the written default has the webhook disabled, which also brings
        // the warning below.
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("enabled: false"));
        assertTrue(Files.readString(dataFolder.resolve("messages.yml")).contains("chat_status_locked:"));
        assertTrue(output().contains("WARNING [ChatLocker] Discord webhook not configured or disabled."));
        assertTrue(output().contains("INFO [ChatLocker] ChatLocker has been enabled!"));
    }

    @Test
    void lockBroadcastsAndRefusesWithoutPermissionOrWhenLocked() throws Exception {
        start(null);
        paper.line("as Alex lock");
        // This refusal comes from plugin.yml's permission message, so no prefix is added.
        assertTrue(output().contains("[Alex] You do not have permission to use this command."));
        paper.line("as Steve lock");
        assertTrue(output().contains("[Alex] " + PREFIX + "§cThe chat has been locked."));
        paper.line("as Steve lock");
        assertTrue(output().contains("[Steve] " + PREFIX + "§eThe chat is already locked."));
        // The second lock only told Steve, so the broadcast to Alex still counts one.
        assertEquals(1, count("[Alex] " + PREFIX + "§cThe chat has been locked."));
        // Waits half a second so a stray webhook post would have arrived; none may, since the
        // webhook is off.
        Thread.sleep(500);
        assertTrue(posts.isEmpty());
    }

    @Test
    void unlockBroadcastsAndRefusesWhenUnlocked() throws Exception {
        start(null);
        paper.line("as Steve unlock");
        assertTrue(output().contains("[Steve] " + PREFIX + "§eThe chat is already unlocked."));
        paper.line("lock");
        paper.line("as Steve unlock");
        assertTrue(output().contains("[Alex] " + PREFIX + "§aThe chat has been unlocked."));
    }

    @Test
    void chatStatusTellsBothStates() throws Exception {
        start(null);
        // Alex has no lock permission, yet may still ask for the status.
        paper.line("as Alex chatstatus");
        paper.line("lock");
        paper.line("as Alex chatstatus");
        assertTrue(output().contains("[Alex] " + PREFIX + "§aThe chat is unlocked."));
        assertTrue(output().contains("[Alex] " + PREFIX + "§cThe chat is locked."));
    }

    @Test
    void lockedChatIsRefusedWhileBypassAndUnlockedChatPass() throws Exception {
        start(null);
        paper.line("join Mod chatlocker.bypass");
        paper.line("lock");
        paper.line("chat Alex hi");
        paper.line("chat Mod hey");
        assertTrue(output().contains("[Alex] " + PREFIX + "§cThe chat is locked. You cannot send messages right now."));
        assertFalse(output().contains("<Alex> hi"));
        assertTrue(output().contains("[Alex] <Mod> hey"));
        paper.line("unlock");
        paper.line("chat Alex hi");
        assertTrue(output().contains("[Steve] <Alex> hi"));
    }

    @Test
    void greetsExampleAuthorOnJoin() throws Exception {
        start(null);
        paper.line("join ExampleAuthor");
        // Only the major version is pinned, so the text holds for any 1.x build.
        assertTrue(output().contains("[ExampleAuthor] §9[Plugin-Management] §7Este Servidor utiliza tu Plugin: §aChatLocker §dv1."));
        // Exactly one greeting: none went to Steve or Alex when they joined.
        assertEquals(1, count("Plugin-Management"));
    }

    @Test
    void discordHearsWhoLockedAndUnlocked() throws Exception {
        start("discord:\n  enabled: true\n  webhook_url: " + webAddress + "/hook\n");
        paper.line("as Steve lock");
        paper.line("unlock");
        // Posts are asynchronous, so this waits for both before checking them.
        await(() -> posts.size() == 2);
        // The whole body is compared: username first, then content, with Steve named as the
        // locker.
        assertTrue(posts.contains("{\"username\":\"ChatLocker\",\"content\":\"The chat has been locked by Steve.\"}"));
        // The console's unlock names CONSOLE as sender.
        assertTrue(posts.stream().anyMatch(post -> post.contains("\"content\":\"The chat has been unlocked by CONSOLE.\"")));
    }
}
