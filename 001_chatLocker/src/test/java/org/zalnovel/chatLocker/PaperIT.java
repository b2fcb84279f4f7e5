/*
 * Drives the plugin jar inside the Paper stub through console lines and checks the printed output,
 * the default files, the chat log and the Discord posts gathered by PluginTestBase. start() turns
 * on the webhook and locked-message logging and joins two players with different permissions; most
 * tests call it first, then act as those players or as the console. Expected messages include the
 * expanded prefix with its section-sign colour codes.
 */
package org.zalnovel.chatLocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import stubs.paper.PluginTestBase;

/** Jobs P1-P10: the plugin jar as the Paper stand-in loads it. */
class PaperIT extends PluginTestBase {
    /**
     * The configured prefix once its & codes have become § codes, plus its trailing space.
     */
    private static final String PREFIX = "§b[§6ChatLocker§b] ";

    /** Webhook and chat log on; Steve may lock and unlock, Alex may not. */
    private void start() throws Exception {
        // The webhook points at the test base's own web address, so posts can be read back.
        startPaper("discord:\n  enabled: true\n  webhook_url: " + webAddress + "/hook\nlog_locked_messages: true\n");
        paper.line("join Steve chatlocker.lock chatlocker.unlock");
        paper.line("join Alex");
    }

    private JsonObject embed(String title) throws InterruptedException {
        // Posts arrive asynchronously, so this waits until one with the title is recorded before
        // reading it.
        await(() -> posts.stream().anyMatch(post -> post.contains(title)));
        String post = posts.stream().filter(body -> body.contains(title)).findFirst().orElseThrow();
        // Reads embeds[0] out of the {"embeds":[...]} body.
        return JsonParser.parseString(post).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    @Test
    void enableWritesTheDefaultFilesWithBStatsOff() throws Exception {
        startPaper(null);
        Path dataFolder = folder.resolve("plugins/ChatLocker");
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("block_advancements: true"));
        assertTrue(Files.readString(dataFolder.resolve("messages.yml")).contains("chat_is_locked:"));
        assertTrue(Files.readString(folder.resolve("plugins/bStats/config.yml")).contains("enabled: false"));
        // Enabling must log nothing at SEVERE level.
        assertFalse(output().contains("SEVERE"));
    }

    @Test
    void lockBroadcastsTheSenderAndPostsARedEmbed() throws Exception {
        start();
        paper.line("as Steve lock");
        assertTrue(output().contains("[Alex] " + PREFIX + "§cThe chat has been locked by Steve."));
        JsonObject embed = embed("Chat Locked");
        assertEquals(0xFF0000, embed.get("color").getAsInt());
        assertEquals("The server chat has been locked by Steve.", embed.get("description").getAsString());
        JsonObject author = embed.getAsJsonObject("author");
        assertEquals("Steve", author.get("name").getAsString());
        // The avatar URL is built for the player, and since no author url is set, Gson leaves that
        // key out.
        assertTrue(author.get("icon_url").getAsString().startsWith("https://crafatar.com/avatars/"));
        assertFalse(author.has("url"));
    }

    @Test
    void lockRefusesWithoutPermissionAndWhenAlreadyLocked() throws Exception {
        start();
        paper.line("as Alex lock");
        assertTrue(output().contains("[Alex] §cYou do not have permission to use this command."));
        paper.line("as Steve lock");
        // The console's second lock is refused, so Alex hears the broadcast only once.
        paper.line("lock");
        assertTrue(output().contains("[CONSOLE] " + PREFIX + "§eThe chat is already locked."));
        assertEquals(1, count("[Alex] " + PREFIX + "§cThe chat has been locked"));
    }

    @Test
    void unlockBroadcastsPostsAGreenEmbedAndStopsTheActionBar() throws Exception {
        start();
        paper.line("as Steve unlock");
        // Unlocking a chat that is already unlocked only tells the sender.
        assertTrue(output().contains("[Steve] " + PREFIX + "§eThe chat is already unlocked."));
        paper.line("as Steve lock");
        paper.line("as Steve unlock");
        assertTrue(output().contains("[Alex] " + PREFIX + "§aThe chat has been unlocked by Steve."));
        assertEquals(0x00FF00, embed("Chat Unlocked").get("color").getAsInt());
        long actionBars = count("[Alex action bar]");
        // After unlock the action-bar count must not grow for 1.5 seconds, longer than the
        // one-second repeat tested below.
        Thread.sleep(1500);
        assertEquals(actionBars, count("[Alex action bar]"));
    }

    @Test
    void chatStatusTellsBothStates() throws Exception {
        start();
        paper.line("chatstatus");
        paper.line("lock");
        paper.line("chatstatus");
        assertTrue(output().contains("[CONSOLE] " + PREFIX + "§aThe chat is unlocked."));
        assertTrue(output().contains("[CONSOLE] " + PREFIX + "§cThe chat is locked."));
    }

    @Test
    void lockedChatIsRefusedOnceAndLoggedWhileBypassAndUnlockedChatPass() throws Exception {
        start();
        paper.line("join Mod chatlocker.bypass");
        paper.line("lock");
        paper.line("chat Alex hi");
        paper.line("chat Mod hey");
        // Alex is told once and his message is withheld; Mod's bypass permission lets his line
        // reach Alex.
        assertEquals(1, count("[Alex] " + PREFIX + "§cThe chat is locked. You cannot send messages right now."));
        assertFalse(output().contains("<Alex> hi"));
        assertTrue(output().contains("[Alex] <Mod> hey"));
        Path log = folder.resolve("plugins/ChatLocker/locked-chat.log");
        await(() -> log.toFile().length() > 0);
        // Expects exactly one line: a bracketed yyyy/MM/dd HH:mm:ss stamp, the player and the
        // text.
        assertTrue(Files.readString(log).matches("\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d] Alex: hi\\R"));
        paper.line("unlock");
        paper.line("chat Alex hi");
        assertTrue(output().contains("[Steve] <Alex> hi"));
    }

    @Test
    void advancementAnnouncementsAreHeldBackWhileLocked() throws Exception {
        start();
        paper.line("advancement Alex story/mine_stone");
        paper.line("lock");
        paper.line("advancement Alex story/mine_stone");
        assertEquals(1, count("[Steve] Alex has made the advancement [story/mine_stone]"));
        // While locked the announcement is dropped outright, not replaced by an empty line.
        assertTrue(output().lines().noneMatch(line -> line.equals("[Steve] ")));
    }

    @Test
    void actionBarRepeatsEverySecondWhileLocked() throws Exception {
        start();
        paper.line("lock");
        // At least three repeats proves the bar is sent again and again, not shown once.
        await(() -> count("[Alex action bar] §cChat locked") >= 3);
    }

    @Test
    void greetsExampleDevOnJoin() throws Exception {
        start();
        // The greeting must go only to the ExampleDev player on join, not to those already online.
        assertFalse(output().contains("Plugin-Management"));
        paper.line("join ExampleDev");
        assertTrue(output().contains("[ExampleDev] §9[Plugin-Management] §7Este Servidor utiliza tu Plugin: §aChatLocker §dv1."));
    }

    @Test
    void chatControlFromTheProxyActsOncePerStateAndIgnoresOtherSubchannels() throws Exception {
        start();
        paper.line("message BungeeCord " + chatControl("ChatControl", "LOCK"));
        paper.line("message BungeeCord " + chatControl("ChatControl", "LOCK"));
        // Two LOCK messages still give one broadcast, naming the sender written in the payload.
        assertEquals(1, count("[Alex] " + PREFIX + "§cThe chat has been locked by Proxy."));
        // A Forward subchannel carrying UNLOCK must be ignored, so the chat stays locked.
        paper.line("message BungeeCord " + chatControl("Forward", "UNLOCK"));
        paper.line("chat Alex hi");
        assertFalse(output().contains("<Alex> hi"));
        paper.line("message BungeeCord " + chatControl("ChatControl", "UNLOCK"));
        paper.line("chat Alex hi");
        assertTrue(output().contains("[Steve] <Alex> hi"));
    }

    @Test
    void updateCheckLogsANewerRelease() throws Exception {
        // The beta entry is newer but skipped; the release v99.0.0 is reported without its v.
        versions = "[{\"version_number\":\"99.1.0-beta\",\"version_type\":\"beta\"},{\"version_number\":\"v99.0.0\",\"version_type\":\"release\"}]";
        start();
        await(() -> output().contains("INFO [ChatLocker] [Update] Nueva versión disponible: 99.0.0 (actual: 1."));
    }

    /**
     * Encodes a plugin message as three writeUTF strings, each a two-byte length then modified
     * UTF-8 bytes: subchannel, action, sender name; hex so it fits on one console line.
     */
    private static String chatControl(String subChannel, String action) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF(subChannel);
        data.writeUTF(action);
        data.writeUTF("Proxy");
        return HexFormat.of().formatHex(bytes.toByteArray());
    }
}
