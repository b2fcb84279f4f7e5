/*
 * Runs the ChatLocker jar under the BungeeCord stub with two backend servers, lobby and survival,
 * and checks the proxy side through printed output: which servers got plugin messages, what
 * players and console were told, and the Discord posts collected by PluginTestBase. Each test gets
 * a fresh proxy started before it and stopped after it. Two tests then start the Paper stub and
 * feed it the bytes the proxy sent to lobby, so both sides must agree on the message format.
 */
package org.zalnovel.chatLocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.bungeecord.BungeeStub;
import stubs.paper.PluginTestBase;

/** Jobs B1-B3: the plugin jar as the BungeeCord stand-in loads it, with servers lobby and survival. */
class BungeeIT extends PluginTestBase {
    private static final String PREFIX = "§b[§6ChatLocker§b] ";
    private BungeeStub proxy;

    @BeforeEach
    void startProxy() throws Exception {
        // Pretends release 99.0.0 is published, so the update check on enable has a newer version
        // to report.
        versions = "[{\"version_number\":\"99.0.0\",\"version_type\":\"release\"}]";
        Path proxyFolder = folder.resolve("proxy");
        // The proxy's config points the Discord webhook at the test base's own web address.
        copyPlugin(proxyFolder, "discord:\n  enabled: true\n  webhook_url: " + webAddress + "/hook\n");
        proxy = new BungeeStub(proxyFolder.toFile(), out, "lobby", "survival");
        proxy.start();
    }

    @AfterEach
    void stopProxy() {
        proxy.stop();
    }

    /** The servers that were sent plugin messages, in order. */
    private List<String> sentTo() {
        // Each message line starts with the server name, so the first words give the order of
        // sends.
        return output().lines().filter(line -> line.contains(" <- BungeeCord ")).map(line -> line.split(" ")[0]).toList();
    }

    /** The bytes last sent to the server, as the Paper stand-in's message line takes them. */
    private String lastSentTo(String server) {
        List<String> lines = output().lines().filter(line -> line.startsWith(server + " <- BungeeCord ")).toList();
        // Index 3 of "lobby <- BungeeCord hex" is the hex payload; lines.get fails if nothing was
        // sent to that server.
        return lines.get(lines.size() - 1).split(" ")[3];
    }

    @Test
    void enableCopiesTheMessagesAndChecksForUpdates() throws Exception {
        assertTrue(Files.readString(folder.resolve("proxy/plugins/ChatLocker/messages.yml")).contains("bungee_lock_all:"));
        assertTrue(output().contains("ChatLocker BungeeCord version has been enabled!"));
        await(() -> output().contains("[Update] Nueva versión disponible: 99.0.0"));
    }

    @Test
    void lockSendsChatControlToTheAskedServersAndTheirChatLocks() throws Exception {
        proxy.line("lock");
        assertTrue(output().contains("[CONSOLE] §f§cUso: /lock <server> o /lock all."));
        proxy.line("lock nowhere");
        assertTrue(output().contains("[CONSOLE] §f§cServidor no encontrado."));
        proxy.line("lock lobby survival");
        assertTrue(output().contains("[CONSOLE] §f§cUso: /lock [all|<server>]"));
        proxy.line("lock survival");
        // Only survival gets a message; the three refused forms above send nothing.
        assertEquals(List.of("survival"), sentTo());
        proxy.line("join Steve lobby chatlocker.lock");
        proxy.line("join Bob lobby");
        proxy.line("as Bob chatlock");
        proxy.line("as Steve chatlock");
        // Bob lacks chatlocker.lock, so only Steve's chatlock reaches his server, lobby.
        assertEquals(List.of("survival", "lobby"), sentTo());
        proxy.line("lock all");
        // lock all sends to every server in the order they were given, lobby then survival.
        assertEquals(List.of("survival", "lobby", "lobby", "survival"), sentTo());
        assertTrue(output().contains("[Bob] §f" + PREFIX + "§cThe chat has been locked on all servers."));
        await(() -> posts.stream().anyMatch(post -> post.contains("\"title\":\"Chat Locked\"") && post.contains("\"color\":16711680")));

        startPaper(null);
        paper.line("join Alex");
        // Feeds lobby's last payload to the Paper stub, where the plugin reads the sender name
        // CONSOLE from it.
        paper.line("message BungeeCord " + lastSentTo("lobby"));
        assertTrue(output().contains("[Alex] " + PREFIX + "§cThe chat has been locked by CONSOLE."));
    }

    @Test
    void unlockMirrorsLock() throws Exception {
        proxy.line("join Steve lobby chatlocker.unlock");
        proxy.line("as Steve chatunlock");
        proxy.line("unlock all");
        assertEquals(List.of("lobby", "lobby", "survival"), sentTo());
        assertTrue(output().contains("[Steve] §f" + PREFIX + "§aThe chat has been unlocked on all servers."));
        await(() -> posts.stream().anyMatch(post -> post.contains("\"title\":\"Chat Unlocked\"") && post.contains("\"color\":65280")));

        startPaper(null);
        paper.line("join Alex");
        // Locks Paper first so the proxy's unlock has a state to change.
        paper.line("lock");
        paper.line("message BungeeCord " + lastSentTo("lobby"));
        assertTrue(output().contains("[Alex] " + PREFIX + "§aThe chat has been unlocked by CONSOLE."));
    }
}
