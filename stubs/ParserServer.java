// Stand-in for the app's own parser and update server, parser.example, which can't be had here.
// Start: java stubs/ParserServer.java PORT VERSION (PORT 0 takes a free one; the port is printed).
// It listens on 127.0.0.1:PORT and answers only what the app calls:
//   GET /tool/2814.html  a page that publishes the current version as 版本VERSION
//   POST /download/      form field url: fetches that share page, and answers its first media link
//                        as value="LINK"readonly=, or a page without that field
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserServer {
    static final Pattern MEDIA = Pattern.compile(
            "https?://[^\\s\"'<>]+?\\.(mp3|m4a|aac|wav|ogg|flac|mp4|m4v|flv|webm)(\\?[^\\s\"'<>]*)?(?=[\\s\"'<>]|$)",
            Pattern.CASE_INSENSITIVE);

    public static void main(String[] args) throws IOException {
        String version = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/tool/2814.html", exchange ->
                answer(exchange, "<html><body>当前版本" + version + "</body></html>"));
        server.createContext("/download/", exchange -> {
            String link = mediaLink(shareUrl(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            answer(exchange, link == null
                    ? "<html><body>找不到媒体地址</body></html>"
                    : "<html><body><input type=\"text\" value=\"" + link + "\"readonly=\"readonly\"></body></html>");
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static String shareUrl(String form) {
        for (String field : form.split("&")) {
            if (field.startsWith("url=")) {
                return URLDecoder.decode(field.substring(4), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The first media link in the share page at url, or null when it can't be fetched or holds none. */
    static String mediaLink(String url) {
        if (url == null) {
            return null;
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            if (con.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = con.getInputStream()) {
                Matcher m = MEDIA.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return m.find() ? m.group() : null;
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    static void answer(HttpExchange exchange, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
