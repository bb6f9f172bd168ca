/*
 * Stand-in for the servers that the app names (the feed API, the item pages and the image hosts),
 * which can't be reached here. It serves a JSON data file,
 * {"feeds": {name: [items as the API gives them]}, "gone": [image or item page urls no longer held]},
 * on 127.0.0.1 for any host, and points Java's http proxy setting at itself, so the app's urls
 * stay as written.
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class FeedServer {
    public static final String SAMPLE = "stubs/feedserver/sample-feed.json";
    private final JSONObject data;
    private final Set<String> gone = new HashSet<String>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public FeedServer(String json) throws JSONException {
        data = new JSONObject(json);
        JSONArray goneUrls = data.optJSONArray("gone");
        for (int i = 0; goneUrls != null && i < goneUrls.length(); i++) {
            gone.add(goneUrls.getString(i));
        }
    }

    public static FeedServer sample() throws IOException, JSONException {
        return new FeedServer(new String(Files.readAllBytes(Paths.get(SAMPLE)), StandardCharsets.UTF_8));
    }

    /** Starts on the given port (0 for any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    /** The urls asked for so far, as http://host/path?query. */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
        requests.add(query == null ? url : url + "?" + query);
        try {
            if (path.startsWith("/api/")) {
                reply(exchange, 200, "application/json", feedPage(query).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (gone.contains(url)) {
                reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            if (path.startsWith("/v/")) {
                JSONObject item = findItem("resim_id", path.substring(3).replace("/", ""));
                if (item != null) {
                    String html = "<html><head><meta property=\"og:image\" content=\""
                            + item.getString("resim_url_s") + "\"></head><body></body></html>";
                    reply(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (findItem("resim_url", url) != null || findItem("resim_url_s", url) != null) {
                reply(exchange, 200, "image/png", png(url));
                return;
            }
            reply(exchange, 404, "text/plain", new byte[0]);
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String feedPage(String query) throws JSONException, IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        JSONArray feed = data.getJSONObject("feeds").optJSONArray(String.valueOf(params.get("n")));
        JSONArray page = new JSONArray();
        int offset = Integer.parseInt(params.getOrDefault("ls", "0"));
        int count = Integer.parseInt(params.getOrDefault("le", "25"));
        for (int i = offset; feed != null && i < feed.length() && i < offset + count; i++) {
            JSONObject item = new JSONObject(feed.getJSONObject(i).toString());
            if (!"e".equals(params.get("yorumlar"))) {
                item.remove("yorumlar");
            }
            page.put(item);
        }
        return new JSONObject().put("resimler", page).toString();
    }

    private JSONObject findItem(String field, String value) throws JSONException {
        JSONObject feeds = data.getJSONObject("feeds");
        for (Iterator<String> names = feeds.keys(); names.hasNext(); ) {
            JSONArray feed = feeds.getJSONArray(names.next());
            for (int i = 0; i < feed.length(); i++) {
                if (value.equals(feed.getJSONObject(i).optString(field, null))) {
                    return feed.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** A small image in a colour of its own for each url. */
    private static byte[] png(String url) throws IOException {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, url.hashCode() & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
