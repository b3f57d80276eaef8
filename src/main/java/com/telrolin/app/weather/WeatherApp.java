/*
 * Shows the current temperature, feels-like temperature and wind from a JSON string cached in Java
 * Preferences, and refreshes that cache from an HTTP weather service. init builds the screen,
 * shows what the cache holds with an "Atualizando..." status, then a new thread calls
 * updateWeatherCacheSync and shows the cache again. updateWeatherCacheSync is public and static,
 * so the cache can be refreshed without this screen. It writes either a full success object or
 * only {"success":false}, which showCache treats as no data.
 */
package com.telrolin.app.weather;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.navigation.WindowHeader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.prefs.Preferences;

/**
 * Clima: mostra o tempo atual guardado em cache (Preferences, chave "weatherJson",
 * lida também pelo Jornal) e o atualiza em segundo plano.
 */
public class WeatherApp implements Application {

    /** Open-Meteo, tempo atual de São Paulo (sem chave). Trocável por aurora.weather.url / AURORA_WEATHER_URL. */
    private static final String DEFAULT_URL = "https://api.open-meteo.com/v1/forecast?latitude=-23.55&longitude=-46.63"
            + "&current=temperature_2m,apparent_temperature,wind_speed_10m";
    /**
     * Key inside the Preferences node of this class's package; the reader and the writer both use
     * that node.
     */
    private static final String CACHE_KEY = "weatherJson";

    private Screen screen;
    private final Label tempLbl = new Label();
    private final Label feelsLbl = new Label();
    private final Label windLbl = new Label();
    private final Label statusLbl = new Label();

    @Override
    public void init(OperatingSystem os) {
        screen = new Screen() {
            @Override
            public void handleInput(Input in) {
                // Key code 27 is consumed here and exits before the screen's normal input
                // handling.
                if (in.consumeKey(27)) { os.exitCurrentApplication(); return; }
                super.handleInput(in);
            }
        };
        screen.Title = "Clima";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();

        WindowHeader header = new WindowHeader(screen.Width, "Clima", true);
        header.onClose = () -> os.exitCurrentApplication();
        screen.addComponent(header, 0, 54);

        VerticalArrangement content = new VerticalArrangement();
        content.padding = Theme.PADDING;
        content.Gap = 12;
        content.AlignVertical = 1;
        style(tempLbl, 48, Theme.TEXT_PRIMARY);
        style(feelsLbl, Theme.FONT_SIZE_LARGE, Theme.TEXT_SECONDARY);
        style(windLbl, Theme.FONT_SIZE_LARGE, Theme.TEXT_SECONDARY);
        style(statusLbl, Theme.FONT_SIZE_NORMAL, Theme.TEXT_MUTED);
        content.addComponent(tempLbl, 0, 64);
        content.addComponent(feelsLbl, 0, 30);
        content.addComponent(windLbl, 0, 30);
        content.addComponent(statusLbl, 0, 24);
        screen.addComponent(content, 0, 0);

        showCache("Atualizando...");
        new Thread(() -> {
            // The labels are set again after the update ends, whether it succeeded or not.
            updateWeatherCacheSync();
            showCache("");
        }).start();
    }

    private static void style(Label l, int size, int[] color) {
        l.FontSize = size;
        l.TextColor = color;
        l.TextAlignment = 1;
    }

    /** Mostra o cache atual; sem dados, diz isso na linha de estado. */
    private void showCache(String status) {
        JsonObject w = readCache();
        // Data counts only when "success" is present and true; otherwise the temperature shows
        // "--" and the other lines are empty.
        boolean ok = w != null && w.has("success") && w.get("success").getAsBoolean();
        tempLbl.Text = ok ? w.get("temperature").getAsString() : "--";
        feelsLbl.Text = ok ? "Sensação térmica: " + w.get("feels_like").getAsString() : "";
        windLbl.Text = ok ? "Vento: " + w.get("wind").getAsString() : "";
        // A non-empty status wins. At start it shows "Atualizando...", and after the refresh the
        // empty status gives a message chosen by ok.
        statusLbl.Text = !status.isEmpty() ? status : ok ? "Atualizado agora." : "Sem dados climáticos.";
    }

    private static JsonObject readCache() {
        try {
            String json = Preferences.userNodeForPackage(WeatherApp.class).get(CACHE_KEY, null);
            // No stored value gives null, and malformed JSON is caught below and also gives null.
            return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lê o tempo atual do serviço e grava no cache o JSON que o Jornal lê:
     * {"success":true,"temperature":"24°C","feels_like":"26°C","wind":"12 km/h"},
     * ou {"success":false} se o serviço não responder. Nunca lança exceção.
     */
    public static void updateWeatherCacheSync() {
        JsonObject out = new JsonObject();
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(serviceUrl())).timeout(Duration.ofSeconds(10)).GET().build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // A status other than 200 is thrown so the catch below stores a failure object.
            if (resp.statusCode() != 200) throw new IllegalStateException("HTTP " + resp.statusCode());
            JsonObject cur = JsonParser.parseString(resp.body()).getAsJsonObject().getAsJsonObject("current");
            out.addProperty("success", true);
            // Values are rounded to whole numbers: 23.5 becomes "24°C" and 23.4 becomes "23°C".
            out.addProperty("temperature", Math.round(cur.get("temperature_2m").getAsDouble()) + "°C");
            out.addProperty("feels_like", Math.round(cur.get("apparent_temperature").getAsDouble()) + "°C");
            out.addProperty("wind", Math.round(cur.get("wind_speed_10m").getAsDouble()) + " km/h");
        } catch (Exception e) {
            // A new object replaces the partly filled one, so a failure after "success" and
            // "temperature" were added still leaves only {"success":false}.
            out = new JsonObject();
            out.addProperty("success", false);
        }
        // The result is always written, so a failure also replaces an earlier good reading; flush
        // persists it, and storage errors are ignored.
        try {
            Preferences prefs = Preferences.userNodeForPackage(WeatherApp.class);
            prefs.put(CACHE_KEY, out.toString());
            prefs.flush();
        } catch (Exception ignored) {}
    }

    private static String serviceUrl() {
        // The system property wins over the environment variable; blank values count as unset, and
        // with both unset DEFAULT_URL is used.
        String url = System.getProperty("aurora.weather.url");
        if (url == null || url.isBlank()) url = System.getenv("AURORA_WEATHER_URL");
        return url == null || url.isBlank() ? DEFAULT_URL : url;
    }

    @Override
    public Screen getScreen() { return screen; }

    @Override
    public void onDestroy() {}
}
