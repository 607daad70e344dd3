// Stand-in for the game's events server, which can't be had here: a small server on 127.0.0.1 and
// a free port that takes the session-end events EventsSenderService posts to url(). It decodes each
// posted form field "data", keeps it in received for its caller, prints it and answers 200. Other
// paths answer 404.
package eventsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventsServer {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public EventsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair[0].equals("data") && pair.length == 2) {
                    String data = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                    System.out.println("events server received: " + data);
                    received.add(data);
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
    }

    public void stop() {
        server.stop(0);
    }
}
