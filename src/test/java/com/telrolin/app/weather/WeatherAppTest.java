/*
 * Checks that the weather cache written by WeatherApp is what the journal app turns into its
 * weather sentence. A local HTTP server on a free port answers the forecast path with a fixed
 * current-conditions JSON, and a system property points the weather URL at it. The cache lives in
 * the user's Preferences node, so its stored JSON is kept before each test and put back, or
 * removed, afterwards.
 */
package com.telrolin.app.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

class WeatherAppTest {

    private final Preferences prefs = Preferences.userNodeForPackage(WeatherApp.class);
    private String saved;

    @BeforeEach
    void keepUserCache() { saved = prefs.get("weatherJson", null); }

    @AfterEach
    void restoreUserCache() {
        System.clearProperty("aurora.weather.url");
        if (saved == null) prefs.remove("weatherJson"); else prefs.put("weatherJson", saved);
    }

    /** A server answering Open-Meteo's "current" block; returns its port. */
    private static HttpServer weatherServer() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/forecast", ex -> {
            byte[] b = ("{\"current\":{\"time\":\"2026-01-01T10:00\",\"temperature_2m\":23.6,"
                    + "\"apparent_temperature\":25.9,\"wind_speed_10m\":11.8}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        });
        server.start();
        return server;
    }

    /** The weather line the journal builds from the cache. */
    private static String journalWeatherLine() throws Exception {
        Class<?> journal = Class.forName("com.telrolin.app.journal.JournalApp");
        Method m = journal.getDeclaredMethod("getWeatherData");
        m.setAccessible(true);
        return (String) m.invoke(journal.getDeclaredConstructor().newInstance());
    }

    @Test
    void journalReadsTheWeatherTheServiceReported() throws Exception {
        HttpServer server = weatherServer();
        try {
            System.setProperty("aurora.weather.url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/forecast?latitude=0&longitude=0");
            WeatherApp.updateWeatherCacheSync();
        } finally {
            server.stop(0);
        }
        // The expected line rounds 23.6 to 24, 25.9 to 26 and the wind 11.8 to 12.
        assertEquals("A temperatura atual é 24°C (sensação de 26°C), vento 12 km/h.", journalWeatherLine());
    }

    @Test
    void serviceDownReplacesOldWeatherWithNoData() throws Exception {
        prefs.put("weatherJson", "{\"success\":true,\"temperature\":\"30°C\",\"feels_like\":\"31°C\",\"wind\":\"5 km/h\"}");
        HttpServer server = weatherServer();
        int port = server.getAddress().getPort();
        // Stopping the server at once leaves a port with nothing listening, so the update fails to
        // connect; the 30°C entry stored above must then give way to the no-data line, not stay.
        server.stop(0);
        System.setProperty("aurora.weather.url", "http://127.0.0.1:" + port + "/v1/forecast");
        WeatherApp.updateWeatherCacheSync();
        assertEquals("Sem dados climáticos.", journalWeatherLine());
    }
}
