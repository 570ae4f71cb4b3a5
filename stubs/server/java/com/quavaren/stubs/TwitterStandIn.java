/*
 * Stand-in for Twitter's sign-in (OAuth 1.0a) and REST service, answering the calls twitter4j 4.0.7
 * makes for TwitterShareActivity: request token, the sign-in page (which sends the browser back to the
 * app's callback with a verifier), access token, verify_credentials and status updates (with or
 * without media). Every call but the page must carry an OAuth header with a consumer key; signatures
 * are not checked. It keeps the issued tokens and the received statuses (STATUSES, for the tests).
 * twitter4j is pointed here by its system properties (set by the host).
 */
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterStandIn {

    public static final String PREFIX = "/twitter/";
    public static final String SCREEN_NAME = "relevantlistener";
    /** The statuses received, each as its parameters (status, in_reply_to_status_id, media ...). */
    public static final List<Map<String, String>> STATUSES = new CopyOnWriteArrayList<>();

    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern PART = Pattern.compile("name=\"([^\"]+)\"(?:; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*?)\r\n--",
            Pattern.DOTALL);
    private static final Map<String, String> CALLBACKS = new ConcurrentHashMap<>(); // request token -> callback
    private static final Map<String, String> VERIFIERS = new ConcurrentHashMap<>(); // request token -> verifier
    private static final Map<String, String> SIGNED_IN = new ConcurrentHashMap<>(); // access token -> user
    private static long __nextStatusId = 1000;

    private TwitterStandIn() {
    }

    static void answer(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        final Map<String, String> p = params(exchange);
        final String token = p.get("oauth_token");
        if (path.startsWith("oauth/auth")) {
            signInPage(exchange, token, p.containsKey("approve"));
        } else if (p.get("oauth_consumer_key") == null) {
            error(exchange, 400, 215, "Bad Authentication data.");
        } else if (path.equals("oauth/request_token") && p.get("oauth_callback") != null) {
            final String requestToken = "rt-" + UUID.randomUUID();
            CALLBACKS.put(requestToken, p.get("oauth_callback"));
            text(exchange, "oauth_token=" + requestToken + "&oauth_token_secret=s-" + requestToken
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("oauth/access_token") && token != null && p.get("oauth_verifier") != null
                && p.get("oauth_verifier").equals(VERIFIERS.remove(token))) {
            final String accessToken = "42-" + UUID.randomUUID();
            // Every access token maps to the same fixed account, so the API always answers as that
            // one user, unlike Twitter, which signs in whichever account approved the request
            // token.
            SIGNED_IN.put(accessToken, SCREEN_NAME);
            text(exchange, "oauth_token=" + accessToken + "&oauth_token_secret=s-" + accessToken
                    + "&user_id=42&screen_name=" + SCREEN_NAME);
        } else if (token == null || !SIGNED_IN.containsKey(token)) {
            error(exchange, 401, 89, "Invalid or expired token.");
        } else if (path.equals("1.1/account/verify_credentials.json")) {
            json(exchange, user());
        } else if (path.startsWith("1.1/statuses/update") && p.get("status") != null) {
            // Any status text is stored and answered here, even a repeat of an earlier one, which
            // Twitter refuses as a duplicate. Status ids count up from 1001 rather than being
            // Twitter's large time-based ids.
            STATUSES.add(p);
            json(exchange, "{\"id\":" + (++__nextStatusId) + ",\"id_str\":\"" + __nextStatusId + "\",\"text\":"
                    + quote(p.get("status")) + ",\"created_at\":\"" + date() + "\",\"user\":" + user() + "}");
        } else {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /** The sign-in page; its "Authorize app" link approves and sends the browser to the callback. */
    private static void signInPage(HttpExchange exchange, String token, boolean approved) throws IOException {
        final String callback = token == null ? null : CALLBACKS.get(token);
        if (callback == null) {
            ContentServer.send(exchange, 404, "text/html", "<p>This page is no longer valid.</p>".getBytes(StandardCharsets.UTF_8));
        } else if (approved) {
            final String verifier = UUID.randomUUID().toString();
            CALLBACKS.remove(token);
            VERIFIERS.put(token, verifier);
            exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + verifier);
            ContentServer.send(exchange, 302, "text/html", new byte[0]);
        } else {
            // The page asks for no login or password before offering approval, unlike Twitter's
            // sign-in page.
            final String page = "<html><body><p>Sign in as @" + SCREEN_NAME + " to use this app?</p><a href=\"" + PREFIX
                    + "oauth/authenticate?oauth_token=" + token + "&approve=yes\">Authorize app</a></body></html>";
            ContentServer.send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The query, the form or multipart body and the OAuth header's parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        final Map<String, String> p = new HashMap<>();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            for (Matcher m = PART.matcher(body); m.find(); ) {
                // A file part keeps only its filename, not its bytes, so attached media is neither
                // stored nor checked as Twitter would.
                p.put(m.group(1), m.group(2) != null ? m.group(2)
                        : new String(m.group(3).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            form(p, body);
        }
        form(p, exchange.getRequestURI().getRawQuery());
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (Matcher m = HEADER_PARAM.matcher(auth); m.find(); ) {
                p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void form(Map<String, String> p, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String user() {
        return "{\"id\":42,\"id_str\":\"42\",\"name\":\"Relevant Listener\",\"screen_name\":\"" + SCREEN_NAME
                + "\",\"created_at\":\"" + date() + "\"}";
    }

    private static String date() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        ContentServer.send(exchange, status, "application/json",
                ("{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}").getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        ContentServer.send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        ContentServer.send(exchange, 200, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
