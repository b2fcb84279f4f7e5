/*
 * Tests the Modrinth update checker against a local HttpServer that answers the version-list
 * request with whatever status and body the current test has set. Before any test runs, start
 * points the checker at that server through the chatlocker.modrinth system property, and answer()
 * sets the reply and calls check() in one step, so each assertion sees exactly the reply given
 * just before it.
 */
package org.zalnovel.chatLocker.common.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zalnovel.chatLocker.common.update.ModrinthUpdateChecker.check;
import static org.zalnovel.chatLocker.common.update.ModrinthUpdateChecker.compareVersions;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModrinthUpdateCheckerTest {
    private static HttpServer server;
    /**
     * volatile because the server's handler thread reads what the test thread wrote.
     */
    private static volatile int status;
    private static volatile String body;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below for the property.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v2/project/chatlocker/version", exchange -> {
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("chatlocker.modrinth", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static ModrinthUpdateChecker.Result answer(int code, String json) {
        status = code;
        body = json;
        return check();
    }

    @Test
    void compareVersionsComparesNumbersThenSuffixes() {
        assertTrue(compareVersions("1.4.0", "1.4.2") < 0);
        assertTrue(compareVersions("1.10.0", "1.9.9") > 0);
        // Leading text such as v or Version, and a missing trailing .0, make no difference here.
        assertEquals(0, compareVersions("v1.4", "Version 1.4.0"));
        // A suffixed version ranks below the bare release, hotfix included, and beta ranks above
        // alpha.
        assertTrue(compareVersions("1.4.0-hotfix.1", "1.4.0") < 0);
        assertTrue(compareVersions("1.4.0", "1.4.0-rc.1") > 0);
        assertTrue(compareVersions("1.4.0-beta", "1.4.0-alpha") > 0);
    }

    @Test
    void checkTakesTheFirstReleaseElseTheFirstEntry() {
        // The first entry typed release, in any letter case, wins over an earlier beta, and its
        // leading v is dropped.
        assertEquals("1.5", answer(200, "[{\"version_number\":\"2.0-beta\",\"version_type\":\"beta\"},"
                + "{\"version_number\":\"v1.5\",\"version_type\":\"Release\"},{\"version_number\":\"1.4\",\"version_type\":\"release\"}]").latestVersion());
        assertEquals("2.0-beta", answer(200, "[{\"version_number\":\"2.0-beta\",\"version_type\":\"beta\"},"
                + "{\"version_number\":\"1.9\",\"version_type\":\"alpha\"}]").latestVersion());
    }

    @Test
    void checkFailsOnAMissingVersionANonArrayAndAnHttpError() {
        assertEquals("Modrinth response missing version_number", answer(200, "[{\"version_type\":\"release\"}]").error());
        assertEquals("Unexpected Modrinth response (expected array)", answer(200, "{}").error());
        assertEquals("No versions found on Modrinth", answer(200, "[]").error());
        // An HTTP error status becomes an error naming the code and the body, with no version.
        ModrinthUpdateChecker.Result failed = answer(503, "down");
        assertEquals("IOException: HTTP 503: down", failed.error());
        assertEquals(null, failed.latestVersion());
    }
}
