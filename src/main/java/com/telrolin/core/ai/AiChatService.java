/*
 * Answers user prompts through an OpenAI-style chat and image API and wraps every outcome, errors
 * included, in an AiResponse. process runs its checks first, then sends image requests to image()
 * and all other prompts to chat() and then answer(). Outside anonymous and code-generation modes,
 * both paths first look for a cached answer in the local encyclopedias and afterwards save long
 * answers or generated images there as HTML pages. History is kept per context id in a static map,
 * so instances given the same id continue one conversation.
 */
package com.telrolin.core.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.core.system.LicenseManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Conversa com a IA (API da OpenAI): chat, imagens e a enciclopédia local.
 * Nunca devolve null nem lança exceção: falhas voltam como {@link AiResponse#isError()}.
 */
public class AiChatService {

    /**
     * Counts messages, not exchanges: each reply adds a user and an assistant message, so at most
     * the last 10 exchanges are resent. The system prompt is never stored here.
     */
    private static final int MAX_HISTORY = 20;
    /**
     * Shared by all instances and threads; the map is concurrent but each list is a plain
     * ArrayList, so chat touches it only inside synchronized(list).
     */
    private static final Map<String, List<JsonObject>> histories = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();
    /**
     * One client for all requests; the 15-second limit covers connecting only, and post sets a
     * 120-second limit per request.
     */
    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final Storage storage;
    private boolean anonymous;
    private String systemPrompt;
    /**
     * Null means chat keeps no history between calls.
     */
    private String contextId;

    public AiChatService(OperatingSystem os) {
        this(os.getStorage());
    }

    public AiChatService(Storage storage) {
        this.storage = storage;
    }

    /** Anônimo: não consulta nem grava a enciclopédia. */
    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    /** Conversa a que o pedido pertence; sem ela cada pedido é avulso. */
    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    /**
     * Forgets only the current context's history; with a null contextId it does nothing.
     */
    public void clearHistory() {
        if (contextId != null) histories.remove(contextId);
    }

    public static String resolveStorageFilePath(Storage storage, String path) {
        return storage.resolveAbsolutePath(path);
    }

    public AiResponse process(String prompt) {
        return process(prompt, false);
    }

    /** Com codeGeneration o texto volta inteiro: sem imagem, resumo ou enciclopédia. */
    public AiResponse process(String prompt, boolean codeGeneration) {
        // Checks run before any network access: a blank prompt, a locked AI or a missing API key
        // each return an error response at once.
        try {
            if (prompt == null || prompt.isBlank()) return fail("Erro: pedido vazio.");
            if (!LicenseManager.isAiUnlocked(storage)) {
                return fail("Erro: o período de teste da IA terminou. Assine o Aurora OS para continuar usando a IA.");
            }
            AiConfig config = AiConfig.load(storage);
            if (!config.isConfigured()) {
                return fail("Erro: a IA não está configurada. Abra Ajustes > Robô (IA) e cole sua chave da API.");
            }
            boolean encyclopedia = !anonymous && !codeGeneration;
            // Image requests are detected before the text lookup, so they use the image
            // encyclopedia instead and never enter the chat history.
            if (!codeGeneration && AiText.isImageRequest(prompt)) {
                return image(config, AiText.extractImagePrompt(prompt), encyclopedia);
            }
            if (encyclopedia) {
                Optional<AiEncyclopedia.Entry> hit = new AiEncyclopedia().find(storage, prompt);
                if (hit.isPresent()) return cached(hit.get().shortAnswer, hit.get().htmlPath, hit.get().imagePath);
            }
            return answer(prompt, chat(config, prompt), encyclopedia);
        } catch (AiFailure e) {
            return fail(e.getMessage());
        } catch (IOException e) {
            return fail("Erro: não foi possível conectar à IA em " + AiConfig.baseUrl() + " (" + e + ").");
        } catch (Exception e) {
            return fail("Erro na IA: " + e);
        }
    }

    private String chat(AiConfig config, String prompt) throws Exception {
        JsonArray messages = new JsonArray();
        if (systemPrompt != null && !systemPrompt.isBlank()) messages.add(message("system", systemPrompt));
        // Without a context id a throwaway list is used, so nothing is remembered.
        List<JsonObject> history = contextId == null ? new ArrayList<>()
                : histories.computeIfAbsent(contextId, k -> new ArrayList<>());
        JsonObject user = message("user", prompt);
        // Copied under the list's lock so a concurrent reply for the same context cannot change it
        // mid-copy.
        synchronized (history) {
            history.forEach(messages::add);
        }
        messages.add(user);
        JsonObject body = new JsonObject();
        body.addProperty("model", config.chatModel);
        body.add("messages", messages);
        String answer = post(config, "/chat/completions", body).getAsJsonArray("choices").get(0)
                .getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
        // The prompt joins the history only after a reply arrived, so a failed request leaves it
        // unchanged. The oldest messages go first: with 20 stored and 2 added, the two oldest are
        // dropped.
        synchronized (history) {
            history.add(user);
            history.add(message("assistant", answer));
            while (history.size() > MAX_HISTORY) history.remove(0);
        }
        return answer;
    }

    /**
     * An HTML page is written only for encyclopedia requests whose text counts as long; the
     * encyclopedia entry and openDialog depend on that page being saved.
     */
    private AiResponse answer(String prompt, String text, boolean encyclopedia) {
        AiResponse r = new AiResponse();
        r.fullText = text.trim();
        r.shortText = AiText.makeShortSummary(r.fullText);
        if (encyclopedia && AiText.isLongResponse(r.fullText)) {
            String id = newId();
            r.htmlPagePath = AiHtmlPages.savePage(storage, id, prompt, r.fullText, null, false);
            if (r.htmlPagePath != null) {
                new AiEncyclopedia().save(storage, prompt, r.fullText, r.shortText, r.htmlPagePath, "");
                r.openDialog = true;
            }
        }
        return r;
    }

    /**
     * Requests one 1024x1024 image and accepts inline base64 or a URL to download; the same fresh
     * id then names both the PNG and its HTML page.
     */
    private AiResponse image(AiConfig config, String imagePrompt, boolean encyclopedia) throws Exception {
        if (encyclopedia) {
            Optional<AiImageEncyclopedia.Entry> hit = new AiImageEncyclopedia().find(storage, imagePrompt);
            if (hit.isPresent()) return cached(hit.get().shortAnswer, hit.get().htmlPath, hit.get().imagePath);
        }
        JsonObject body = new JsonObject();
        body.addProperty("model", config.imageModel);
        body.addProperty("prompt", imagePrompt);
        body.addProperty("n", 1);
        body.addProperty("size", "1024x1024");
        JsonObject data = post(config, "/images/generations", body).getAsJsonArray("data").get(0).getAsJsonObject();
        byte[] png = data.has("b64_json") && !data.get("b64_json").isJsonNull()
                ? Base64.getMimeDecoder().decode(data.get("b64_json").getAsString())
                : http.send(HttpRequest.newBuilder(URI.create(data.get("url").getAsString())).build(),
                        HttpResponse.BodyHandlers.ofByteArray()).body();

        String id = newId();
        String imagePath = "USUARIO/IMAGEM/ia_" + id + ".png";
        // If writeFile returns null, try-with-resources skips closing it, so this AiFailure
        // reaches process as a plain message.
        try (OutputStream out = storage.writeFile(imagePath, false)) {
            if (out == null) throw new AiFailure("Erro: não foi possível salvar a imagem em " + imagePath + ".");
            out.write(png);
        }
        AiResponse r = new AiResponse();
        r.fullText = "Imagem gerada: " + imagePrompt;
        r.shortText = r.fullText;
        r.imagePath = imagePath;
        if (encyclopedia) {
            r.htmlPagePath = AiHtmlPages.savePage(storage, id, imagePrompt, r.fullText,
                    resolveStorageFilePath(storage, imagePath), false);
            new AiImageEncyclopedia().save(storage, imagePrompt, r.fullText, r.shortText, r.htmlPagePath, imagePath);
            r.openDialog = r.htmlPagePath != null;
        }
        return r;
    }

    /**
     * Cache entries hold only the short answer, so it also serves as the full text; an empty image
     * path becomes null.
     */
    private static AiResponse cached(String shortAnswer, String htmlPath, String imagePath) {
        AiResponse r = new AiResponse();
        r.shortText = shortAnswer;
        r.fullText = shortAnswer;
        r.htmlPagePath = htmlPath;
        r.imagePath = imagePath == null || imagePath.isEmpty() ? null : imagePath;
        r.fromCache = true;
        r.openDialog = htmlPath != null && !htmlPath.isEmpty();
        return r;
    }

    /**
     * The body is parsed before the status check so error replies can supply their own message.
     */
    private static JsonObject post(AiConfig config, String path, JsonObject body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(AiConfig.baseUrl() + path))
                .timeout(Duration.ofSeconds(120))
                .header("Authorization", "Bearer " + config.apiKey.trim())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JsonElement json;
        try {
            json = JsonParser.parseString(response.body());
        } catch (Exception e) {
            json = null;
        }
        // Integer division accepts exactly 200 to 299; a 401 gives 4 and fails. The detail prefers
        // error.message, then the error element as text, then the raw body.
        if (response.statusCode() / 100 != 2) {
            String detail = response.body();
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has("error")) {
                JsonElement error = json.getAsJsonObject().get("error");
                detail = error.isJsonObject() && error.getAsJsonObject().has("message")
                        ? error.getAsJsonObject().get("message").getAsString() : error.toString();
            }
            throw new AiFailure("Erro da IA (HTTP " + response.statusCode() + "): " + detail);
        }
        if (json == null || !json.isJsonObject()) throw new AiFailure("Erro: resposta inválida da IA.");
        return json.getAsJsonObject();
    }

    /** Nome único dos arquivos (página, imagem) de uma resposta. */
    private static String newId() {
        // Taking the larger of last+1 and the clock keeps ids strictly increasing: last 1000 with
        // the clock at 1000 gives 1001, with the clock at 1500 gives 1500.
        return String.valueOf(lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    /**
     * fullText is filled too, so callers showing fullText see the error.
     */
    private static AiResponse fail(String message) {
        AiResponse r = AiResponse.error(message);
        r.fullText = message;
        return r;
    }

    private static class AiFailure extends Exception {
        AiFailure(String message) {
            super(message);
        }
    }
}
