// Stand-in for the app's servers (the song web services, the ad_info host, the image host and the
// song and cover files), which can't be had here. It serves the catalogue beside it; the start and
// the tests point the app's hosts at it through the JVM's proxy settings.
package songserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongServer {

    private static final Pattern BY_CATEGORY = Pattern.compile("/api/playListByCategory/(\\d+)/(\\d+)/(\\d+)");
    private static final Pattern SHUFFLE = Pattern.compile("/api/playListShuffle/(\\d+)/(\\d+)");

    private final Gson gson = new Gson();
    private final Path root;
    private final List<Map<String, String>> categories;
    private final List<Map<String, String>> songs;
    private final List<Map<String, String>> shuffled;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public SongServer(Path root) throws IOException {
        this.root = root;
        categories = read("catalogue/categories.json");
        songs = read("catalogue/songs.json");
        // One shuffle for the server's run, so that the shuffled pages don't overlap.
        shuffled = new ArrayList<>(songs);
        Collections.shuffle(shuffled);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private List<Map<String, String>> read(String name) throws IOException {
        String json = new String(Files.readAllBytes(root.resolve(name)), StandardCharsets.UTF_8);
        return gson.fromJson(json, new TypeToken<List<Map<String, String>>>() {
        }.getType());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // "host/path" of every request, in order
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, new byte[0], "text/plain");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestHeaders().getFirst("Host") + path);
        Matcher byCategory = BY_CATEGORY.matcher(path);
        Matcher shuffle = SHUFFLE.matcher(path);
        if (path.equals("/api/playListCategories") || path.equals("/api/soundscats")) {
            sendJson(exchange, categories);
        } else if (path.equals("/api/sounds")) {
            sendJson(exchange, songs);
        } else if (byCategory.matches()) {
            List<Map<String, String>> inCategory = new ArrayList<>();
            for (Map<String, String> category : categories) {
                if (category.get("id").equals(byCategory.group(1))) {
                    for (Map<String, String> song : songs) {
                        if (song.get("categoryName").equals(category.get("name")))
                            inCategory.add(song);
                    }
                }
            }
            sendJson(exchange, page(inCategory, Integer.parseInt(byCategory.group(2)), Integer.parseInt(byCategory.group(3))));
        } else if (shuffle.matches()) {
            sendJson(exchange, page(shuffled, Integer.parseInt(shuffle.group(1)), Integer.parseInt(shuffle.group(2))));
        } else if (path.equals("/ad_info.json")) {
            sendFile(exchange, root.resolve("catalogue/ad_info.json"), "application/json");
        } else {
            sendFile(exchange, root.resolve("files").resolve(path.substring(1)).normalize(), "application/octet-stream");
        }
    }

    // Page p (from 1) of the list, count songs a page
    private static List<Map<String, String>> page(List<Map<String, String>> list, int page, int count) {
        int from = Math.min((page - 1) * count, list.size());
        return list.subList(Math.max(from, 0), Math.min(from + count, list.size()));
    }

    private void sendJson(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (file.startsWith(root) && Files.isRegularFile(file))
            send(exchange, 200, Files.readAllBytes(file), type);
        else
            send(exchange, 404, new byte[0], "text/plain");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
