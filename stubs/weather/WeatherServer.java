/*
 * Stand-in for the forecast server that WeatherInfo asks (api.darksky.net), which cannot be had
 * here. It is not part of the app: it serves forecasts computed from the place and the hour, so
 * that the wake-up show and its tests have something real to fetch. Point the app at it with the
 * preference "WeatherServer" = "http://127.0.0.1:<port>/forecast".
 *
 * Start:  java stubs/weather/WeatherServer.java [port]      (default port 8642, 127.0.0.1 only)
 *
 * GET /forecast/<key>/<lat>,<lon>?units=si answers "currently" and 48 "hourly.data" entries with
 * the fields WeatherForecast reads. Every value follows from latitude, longitude and the hour, so
 * the same place and hour always give the same forecast; the key is not checked.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class WeatherServer {
    static final int DEFAULT_PORT = 8642;
    static final int HOURS = 48;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/forecast/", WeatherServer::handle);
        server.start();
        System.out.println("WeatherServer listening on http://127.0.0.1:" + port + "/forecast");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        // parts: "", "forecast", key, "lat,lon"
        if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 4) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (query == null || !query.contains("units=si")) {
            answer(exchange, 400, "{\"error\":\"only units=si is served\"}");
            return;
        }
        double lat, lon;
        try {
            String[] place = parts[3].split(",");
            lat = Double.parseDouble(place[0]);
            lon = Double.parseDouble(place[1]);
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"bad location\"}");
            return;
        }
        answer(exchange, 200, forecast(lat, lon, System.currentTimeMillis() / 1000));
    }

    static String forecast(double lat, double lon, long nowSeconds) {
        StringBuilder json = new StringBuilder();
        json.append(String.format(Locale.ROOT, "{\"latitude\":%.4f,\"longitude\":%.4f,\"currently\":", lat, lon));
        json.append(hour(lat, lon, nowSeconds));
        json.append(",\"hourly\":{\"data\":[");
        long firstHour = nowSeconds - nowSeconds % 3600;
        for (int i = 0; i < HOURS; i++) {
            if (i > 0)
                json.append(',');
            json.append(hour(lat, lon, firstHour + i * 3600L));
        }
        return json.append("]}}").toString();
    }

    /**
     * One data point. t is in hours since 1970 (UTC); the local solar hour follows the longitude.
     */
    static String hour(double lat, double lon, long seconds) {
        double t = seconds / 3600.0;
        double localHour = ((t + lon / 15.0) % 24 + 24) % 24;
        boolean day = localHour >= 6 && localHour < 18;

        // Warm at the equator, cold near the poles; warmest at 15:00, coldest at 03:00.
        double temperature = 27 - 0.45 * Math.abs(lat) + 5 * Math.sin(2 * Math.PI * (localHour - 9) / 24);
        // Clouds and rain come and go in a 40-hour wave that differs from place to place.
        double clouds = 0.5 + 0.5 * Math.sin(2 * Math.PI * t / 40 + lat / 7 + lon / 11);
        double precipIntensity = clouds > 0.75 ? (clouds - 0.75) * 40 : 0;
        double precipProbability = clouds > 0.6 ? Math.min(1, (clouds - 0.6) * 2.5) : 0;
        // Most humid before dawn, driest in the afternoon, and moister when rain is likely.
        double humidity = Math.max(0.05, Math.min(1, 0.5 + 0.3 * Math.cos(2 * Math.PI * (localHour - 4) / 24)
                + 0.1 * Math.sin(Math.toRadians(lon)) + 0.3 * precipProbability));
        // Windier at high latitudes, with a 30-hour gust wave.
        double windSpeed = 2 + Math.abs(lat) / 15 + 6 * (0.5 + 0.5 * Math.sin(2 * Math.PI * t / 30 + lon / 10));
        int windBearing = (int) (((lon * 7 + t * 5) % 360 + 360) % 360);

        double apparent = temperature;
        if (temperature <= 10)
            apparent -= 0.6 * windSpeed;
        if (temperature >= 27)
            apparent += (humidity - 0.4) * 10;

        String icon;
        if (precipIntensity > 0) {
            if (temperature <= 0)
                icon = "snow";
            else if (temperature <= 2)
                icon = "sleet";
            else if (precipIntensity > 8 && temperature >= 20)
                icon = "thunderstorm";
            else if (precipIntensity > 9.5)
                icon = "hail";
            else
                icon = "rain";
        } else if (windSpeed >= 12) {
            icon = "wind";
        } else if (humidity >= 0.95 && clouds < 0.3) {
            icon = "fog";
        } else if (clouds > 0.6) {
            icon = "cloudy";
        } else if (clouds > 0.35) {
            icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
        } else {
            icon = day ? "clear-day" : "clear-night";
        }

        StringBuilder json = new StringBuilder(String.format(Locale.ROOT,
                "{\"time\":%d,\"icon\":\"%s\",\"precipIntensity\":%.2f,\"precipProbability\":%.2f,"
                        + "\"temperature\":%.2f,\"apparentTemperature\":%.2f,\"humidity\":%.2f,"
                        + "\"windSpeed\":%.2f,\"windBearing\":%d",
                seconds, icon, precipIntensity, precipProbability, temperature, apparent, humidity,
                windSpeed, windBearing));
        // Like the real server, an accumulation (cm) comes only with snow.
        if (icon.equals("snow"))
            json.append(String.format(Locale.ROOT, ",\"precipAccumulation\":%d", (int) Math.ceil(precipIntensity / 2)));
        return json.append('}').toString();
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
