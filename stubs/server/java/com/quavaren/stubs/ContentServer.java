/*
 * Stand-in for the station's content servers: one small HTTP server on this machine that serves
 * the feeds, pages, images and media under stubs/server/data. Text files may hold ${base} (this
 * server's address) and dates counted from today (${rfc822:N}, ${weekday:N}, ${iso:N}: N days
 * from now), so that news and schedules read as today's. The app's feed strings point here; the
 * start and the tests start it.
 */
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentServer {

    public static final int PORT = 8089;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/server/data"));
    private static final Pattern TOKEN = Pattern.compile("\\$\\{(base|rfc822|weekday|iso)(?::(-?\\d+))?\\}");
    private static HttpServer __server;

    private ContentServer() {
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized HttpServer start() throws IOException {
        if (__server == null) {
            __server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
            __server.createContext("/", ContentServer::serveFile);
            // Each exchange on a thread of its own: the live stream never ends.
            __server.setExecutor(Executors.newCachedThreadPool());
            __server.createContext("/media/", PacedMedia::serve);
            __server.createContext("/weather", WeatherServer::serve);
            __server.createContext(TwitterStandIn.PREFIX, TwitterStandIn::answer);
            __server.start();
            LiveStream.register();
        }
        return __server;
    }

    /** Adds a handler for the paths under the given prefix. */
    public static void handle(String prefix, HttpHandler handler) throws IOException {
        start().createContext(prefix, handler);
    }

    public static Path data(String path) {
        return DATA.resolve(path.replaceFirst("^/+", "")).normalize();
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        final Path file = data(exchange.getRequestURI().getPath());
        if (!file.startsWith(DATA.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String name = file.getFileName().toString();
        final String type = contentType(name);
        byte[] body = Files.readAllBytes(file);
        if (type.startsWith("text/") || type.endsWith("json") || type.endsWith("xml")) {
            body = fill(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, body);
    }

    /** Puts this server's address and the dates counted from today into a text. */
    public static String fill(String text) {
        final Matcher m = TOKEN.matcher(text);
        final StringBuffer out = new StringBuffer();
        while (m.find()) {
            final Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
            day.add(Calendar.DAY_OF_MONTH, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
            final String value;
            switch (m.group(1)) {
                case "base":
                    value = BASE;
                    break;
                case "rfc822":
                    value = format("EEE, dd MMM yyyy HH:mm:ss Z", day);
                    break;
                case "weekday":
                    value = format("EEEE", day);
                    break;
                default:
                    value = format("yyyy-MM-dd'T'HH:mm:ssXXX", day);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String format(String pattern, Calendar day) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(day.getTimeZone());
        return format.format(day.getTime());
    }

    private static String contentType(String name) {
        final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "xml":
                return "application/xml";
            case "json":
                return "application/json";
            case "html":
                return "text/html";
            case "png":
                return "image/png";
            case "mp3":
                return "audio/mpeg";
            case "mp4":
                return "video/mp4";
            case "pls":
                return "audio/x-scpls";
            default:
                return "text/plain";
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
