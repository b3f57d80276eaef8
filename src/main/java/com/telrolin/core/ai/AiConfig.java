/*
 * Reads and writes the AI settings as JSON at a fixed storage path with Gson, and supplies the API
 * base URL. load never fails: a missing, unreadable or malformed file yields an empty key and the
 * default models, so isConfigured reports false. save ignores every error, and baseUrl never reads
 * the file.
 */
package com.telrolin.core.ai;

import com.google.gson.Gson;
import com.telrolin.core.api.Storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Configuração da IA (Ajustes > Robô (IA)): chave da API da OpenAI e modelos.
 */
public class AiConfig {

    private static final String CONFIG_FILE = "SYS.H/AppData/IA/config.json";
    private static final String DEFAULT_CHAT_MODEL = "gpt-4o-mini";
    private static final String DEFAULT_IMAGE_MODEL = "gpt-image-1-mini";
    private static final Gson gson = new Gson();

    public String apiKey = "";
    public String chatModel = DEFAULT_CHAT_MODEL;
    public String imageModel = DEFAULT_IMAGE_MODEL;

    public static AiConfig load(Storage storage) {
        AiConfig config = null;
        try (InputStream in = storage.readFile(CONFIG_FILE)) {
            if (in != null) {
                // Fields absent from the JSON keep their initializers, but explicit nulls or
                // blanks overwrite them, hence the checks below.
                config = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), AiConfig.class);
            }
        } catch (Exception ignored) {
        }
        // fromJson returns null for an empty file.
        if (config == null) config = new AiConfig();
        if (config.apiKey == null) config.apiKey = "";
        if (config.chatModel == null || config.chatModel.isBlank()) config.chatModel = DEFAULT_CHAT_MODEL;
        if (config.imageModel == null || config.imageModel.isBlank()) config.imageModel = DEFAULT_IMAGE_MODEL;
        return config;
    }

    public boolean isConfigured() {
        return apiKey != null && !apiKey.isBlank();
    }

    public void save(Storage storage) {
        try (OutputStream out = storage.writeFile(CONFIG_FILE, false)) {
            if (out != null) out.write(gson.toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /** Endereço da API: aurora.ai.url ou AURORA_AI_URL, senão o da OpenAI. */
    public static String baseUrl() {
        String url = System.getProperty("aurora.ai.url");
        if (url == null || url.isBlank()) url = System.getenv("AURORA_AI_URL");
        if (url == null || url.isBlank()) url = "https://api.openai.com/v1";
        // Trailing slashes are removed so post can append paths such as /chat/completions without
        // doubling the slash.
        return url.trim().replaceAll("/+$", "");
    }
}
