// Stand-in for Discord's webhooks and Modrinth's API (neither can be reached from here), on the JDK's HttpServer.
package stubs.web;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: WebStub <port> <folder>. A POST to any path prints the path and its body and answers 204, as a
 * Discord webhook does; a GET answers the file under the folder that matches the path, or 404.
 */
public final class WebStub {

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Listening on http://localhost:" + server.getAddress().getPort() + "/, serving " + folder);
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + path + " " + body);
            exchange.sendResponseHeaders(204, -1);
        } else {
            Path file = folder.resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                byte[] content = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, content.length);
                exchange.getResponseBody().write(content);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        exchange.close();
    }
}
