/*
 * Each test gets a temp server folder with the plugin jar, a local web server and captured output.
 */
package stubs.paper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the plugins' tests: the packaged plugin jar (system property plugin.jar) in a server folder, a
 * local web server in place of Discord (posts recorded) and Modrinth (answers versions), and the output
 * of the stand-ins.
 */
public abstract class PluginTestBase {
    @TempDir
    protected Path folder;
    protected final List<String> posts = new CopyOnWriteArrayList<>();
    protected volatile String versions = "[]";
    protected String webAddress;
    protected PaperStub paper;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected final PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
    private HttpServer web;

    @BeforeEach
    void startWeb() throws Exception {
        web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Any path gets the same answer: a GET returns the versions string with 200 and no
        // Content-Type, unlike Modrinth's API, which routes by path.
        web.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(204, -1);
            } else {
                byte[] answer = versions.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        web.start();
        webAddress = "http://localhost:" + web.getAddress().getPort();
        System.setProperty("chatlocker.modrinth", webAddress);
    }

    @AfterEach
    void stopAll() throws Exception {
        if (paper != null) {
            paper.stop();
        }
        web.stop(0);
    }

    /** Copies the plugin jar into the folder's plugins/, writes its config.yml unless null, and starts the server. */
    protected void startPaper(String config) throws Exception {
        copyPlugin(folder, config);
        paper = new PaperStub(folder.toFile(), out);
        paper.start();
    }

    protected static void copyPlugin(Path serverFolder, String config) throws Exception {
        Path dataFolder = Files.createDirectories(serverFolder.resolve("plugins/ChatLocker"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), serverFolder.resolve("plugins/ChatLocker.jar"));
        if (config != null) {
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
    }

    protected String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    protected long count(String text) {
        return output().lines().filter(line -> line.contains(text)).count();
    }

    /** Waits up to five seconds for the condition. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
