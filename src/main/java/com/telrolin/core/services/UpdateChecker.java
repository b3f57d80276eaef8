/*
 * Reads the update address from a system property, falls back to an environment variable, and
 * returns at once when neither is set. Otherwise it requests the address on a daemon thread, so
 * the caller does not wait and the thread cannot keep the JVM alive. It shows a notification only
 * when the reply is 200 and the trimmed body is a higher version than currentVersion. Network
 * errors and malformed version numbers are caught and logged.
 */
package com.telrolin.core.services;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.util.Log;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Aurora OS
 * Procura uma versão nova no endereço de atualização (propriedade aurora.update.url ou
 * variável AURORA_UPDATE_URL), que responde o número da última versão. Sem endereço, nada é verificado.
 */
public final class UpdateChecker {

    private UpdateChecker() {
    }

    public static void checkForUpdates(OperatingSystem os, String currentVersion) {
        String url = System.getProperty("aurora.update.url");
        if (url == null || url.isBlank()) url = System.getenv("AURORA_UPDATE_URL");
        if (url == null || url.isBlank()) return;

        // Copied because url is reassigned and the lambda needs an effectively final variable.
        String address = url;
        Thread thread = new Thread(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(address)).timeout(Duration.ofSeconds(10)).build();
                HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                String latest = response.body().trim();
                if (response.statusCode() == 200 && isNewer(latest, currentVersion)) {
                    os.showNotification("Nova versão do Aurora OS disponível: " + latest + " (atual: " + currentVersion + ")");
                }
            } catch (Exception e) {
                Log.warn("UpdateChecker", "Update check failed: " + e.getMessage());
            }
        }, "Aurora-UpdateChecker");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Compares dot-separated parts as integers and treats missing parts as 0, so 1.10 beats 1.9
     * and 2.0 against 2 is equal and not newer. A non-numeric part throws NumberFormatException.
     */
    private static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
}
