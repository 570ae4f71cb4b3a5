/*
 * Stand-in for the current-weather web service (weather_api_endpoint_format): GET /weather with lat,
 * lon and appid answers the conditions of the place nearest to the given point, taken from the table
 * stubs/server/data/weather/places.csv (name, lat, lon, id, icon, description, temperature in
 * Kelvin), in the current-weather JSON shape the app reads. Like the real service it wants a key:
 * without appid it answers 401. Icons (/weather/icons/<icon>.png) are files under the data folder.
 */
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WeatherServer {

    private WeatherServer() {
    }

    static void serve(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/weather")) {
            ContentServer.serveFile(exchange);
            return;
        }
        final Map<String, String> query = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            final String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        if (query.getOrDefault("appid", "").isEmpty()) {
            reply(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        final double lat;
        final double lon;
        try {
            lat = Math.toRadians(Double.parseDouble(query.get("lat")));
            lon = Math.toRadians(Double.parseDouble(query.get("lon")));
        } catch (NullPointerException | NumberFormatException e) {
            reply(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        // The nearest place has the smallest angle between it and the point: the largest cosine.
        String[] nearest = null;
        double nearestCos = -2;
        final List<String> lines = Files.readAllLines(ContentServer.data("weather/places.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            final String[] place = line.split(",");
            final double placeLat = Math.toRadians(Double.parseDouble(place[1]));
            final double placeLon = Math.toRadians(Double.parseDouble(place[2]));
            final double cos = Math.sin(lat) * Math.sin(placeLat)
                    + Math.cos(lat) * Math.cos(placeLat) * Math.cos(lon - placeLon);
            if (cos > nearestCos) {
                nearestCos = cos;
                nearest = place;
            }
        }
        reply(exchange, 200, String.format(Locale.US,
                "{\"coord\":{\"lat\":%2$s,\"lon\":%3$s},\"id\":%4$s,\"name\":\"%1$s\","
                        + "\"weather\":[{\"icon\":\"%5$s\",\"description\":\"%6$s\"}],\"main\":{\"temp\":%7$s},\"cod\":200}",
                (Object[]) nearest));
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        ContentServer.send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
