/*
 * Exercises the chat service against a local HTTP server that imitates the AI API. Chat requests
 * get a reply built from the answer field, image requests get a base64 PNG, and a non-200 status
 * gets an error body. Before each test a system property points the service at the server and a
 * config with a key is saved. Each test then checks the response fields, the last request body,
 * the number of calls, and the encyclopedia indexes in temporary storage. The call count is what
 * tells a cached answer from a fresh one.
 */
package com.telrolin.core.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.telrolin.core.api.Storage;
import com.telrolin.desktop.storage.DesktopStorage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiChatServiceTest {

    @TempDir Path dir;
    Storage storage;
    HttpServer server;
    /**
     * Set by the test thread and read by the server's handler thread, hence volatile; every reply
     * is sent with this status.
     */
    volatile String answer = "";
    volatile int status = 200;
    /**
     * Counts every request, failing ones included, so tests can tell whether the service reached
     * the server at all.
     */
    volatile int calls;
    volatile JsonObject lastRequest;

    @BeforeEach
    void start() throws Exception {
        storage = new DesktopStorage(dir.toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", ex -> {
            calls++;
            lastRequest = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject reply = new JsonObject();
            // The error branch comes first, so a non-200 status replaces both the image and the
            // chat reply.
            if (status != 200) {
                reply = JsonParser.parseString("{\"error\":{\"message\":\"Incorrect API key provided\"}}").getAsJsonObject();
            } else if (ex.getRequestURI().getPath().endsWith("/images/generations")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
                reply = JsonParser.parseString("{\"data\":[{\"b64_json\":\""
                        + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}]}").getAsJsonObject();
            } else {
                JsonObject message = new JsonObject();
                message.addProperty("content", answer);
                reply = JsonParser.parseString("{\"choices\":[{}]}").getAsJsonObject();
                // The message is attached after parsing so the answer text goes through Gson's
                // escaping instead of being spliced into the JSON string.
                reply.getAsJsonArray("choices").get(0).getAsJsonObject().add("message", message);
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A key is stored before every test so the service counts as configured; the no-key test
        // overwrites it with an empty config.
        System.setProperty("aurora.ai.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        AiConfig config = AiConfig.load(storage);
        config.apiKey = "sk-test";
        config.save(storage);
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty("aurora.ai.url");
    }

    @Test
    void longAnswerIsSummarisedAndSavedAsEncyclopediaPage() {
        answer = "A fotossíntese transforma luz em energia química nas folhas das plantas verdes.\n\n"
                + "Ela usa água e gás carbônico e libera oxigênio para a atmosfera.";
        AiResponse r = new AiChatService(storage).process("como funciona a fotossíntese das plantas");

        assertFalse(r.isError());
        assertEquals(answer, r.fullText);
        // The short text is the answer's first paragraph, cut at the blank line, while the full
        // text keeps both paragraphs.
        assertEquals("A fotossíntese transforma luz em energia química nas folhas das plantas verdes.", r.shortText);
        assertTrue(r.openDialog);
        assertTrue(storage.exists(r.htmlPagePath));
        assertEquals(r.htmlPagePath, AiEncyclopedia.loadIndex(storage).get(0).htmlPath);
        assertEquals("gpt-4o-mini", lastRequest.get("model").getAsString());
    }

    @Test
    void routedCommandComesBackWholeAndConversationOutlivesTheInstance() {
        answer = "[ROUTE:Finanças] [CRIAR] lanche|50|DESPESA";
        AiChatService first = new AiChatService(storage);
        first.setContextId("launcher");
        first.setSystemPrompt("roteador");
        // A reply tagged with a route must come back unchanged, not summarised.
        assertEquals(answer, first.process("gaste 50 reais com lanche").fullText);

        AiChatService second = new AiChatService(storage);
        second.setContextId("launcher");
        second.setSystemPrompt("roteador");
        second.process("e mais 10 com suco");
        // The second instance shares the context id, so its history carries the system prompt, the
        // earlier user line and the routed assistant reply ahead of the new question.
        String messages = lastRequest.getAsJsonArray("messages").toString();
        assertTrue(messages.startsWith("[{\"role\":\"system\",\"content\":\"roteador\"},{\"role\":\"user\",\"content\":\"gaste 50"),
                messages);
        assertTrue(messages.contains("{\"role\":\"assistant\",\"content\":\"[ROUTE:Finanças]"), messages);

        second.clearHistory();
        second.process("outra coisa");
        // After clearHistory only the system prompt and the new user line remain, two messages;
        // routed exchanges leave the encyclopedia empty.
        assertEquals(2, lastRequest.getAsJsonArray("messages").size());
        assertTrue(AiEncyclopedia.loadIndex(storage).isEmpty());
    }

    @Test
    void imageRequestIsSavedAsPngAndIndexed() throws Exception {
        AiResponse r = new AiChatService(storage).process("gerar imagem de um gato");

        assertFalse(r.isError(), r.shortText);
        // The request phrase is stripped, leaving only the subject as the image prompt.
        assertEquals("um gato", lastRequest.get("prompt").getAsString());
        assertEquals("gpt-image-1-mini", lastRequest.get("model").getAsString());
        try (InputStream in = storage.readFile(r.imagePath)) {
            assertNotNull(ImageIO.read(in));
        }
        assertEquals(r.imagePath, AiImageEncyclopedia.loadIndex(storage).get(0).imagePath);
        assertTrue(r.openDialog && storage.exists(r.htmlPagePath));
    }

    @Test
    void repeatedQuestionAndImageAreAnsweredFromTheEncyclopedia() {
        answer = "Marte é o quarto planeta do Sistema Solar, conhecido como planeta vermelho por causa do óxido de ferro.\n\nTem duas luas.";
        AiResponse first = new AiChatService(storage).process("fale sobre o planeta Marte");
        new AiChatService(storage).process("gerar imagem de um gato");
        // One chat call and one image call so far.
        assertEquals(2, calls);

        AiResponse again = new AiChatService(storage).process("Fale sobre o planeta Marte!");
        AiResponse image = new AiChatService(storage).process("gerar imagem de um gato");
        // Still two calls: the question differs only in capitalisation and a trailing '!', and
        // both answers come from stored entries.
        assertEquals(2, calls);
        assertTrue(again.fromCache && image.fromCache);
        assertEquals(first.htmlPagePath, again.htmlPagePath);
        assertEquals(first.shortText, again.shortText);
        assertNotNull(image.imagePath);

        AiChatService anonymous = new AiChatService(storage);
        anonymous.setAnonymous(true);
        // An anonymous service skips the stored page and asks the server again, the third call.
        assertFalse(anonymous.process("fale sobre o planeta Marte").fromCache);
        assertEquals(3, calls);
    }

    @Test
    void answersWithAPipeComeBackWholeFromTheEncyclopedia() {
        // A '|' in the answer and in the image prompt must not split the stored entry: the cached
        // short text and paths must match the first ones.
        answer = "Planeta | Luas: Júpiter tem 95 luas conhecidas, e a maior delas é Ganimedes.\n\nSaturno vem logo atrás.";
        AiResponse first = new AiChatService(storage).process("quantas luas tem o planeta Júpiter");
        AiResponse again = new AiChatService(storage).process("quantas luas tem o planeta Júpiter");
        assertTrue(again.fromCache);
        assertEquals(first.shortText, again.shortText);
        assertEquals(first.htmlPagePath, again.htmlPagePath);

        AiResponse image = new AiChatService(storage).process("gerar imagem de um gato | azul");
        AiResponse imageAgain = new AiChatService(storage).process("gerar imagem de um gato | azul");
        assertTrue(imageAgain.fromCache);
        assertEquals(image.imagePath, imageAgain.imagePath);
    }

    @Test
    void withoutKeyTheUserIsToldToConfigureTheAi() {
        new AiConfig().save(storage);
        AiResponse r = new AiChatService(storage).process("olá");

        assertTrue(r.isError());
        assertTrue(r.shortText.contains("Ajustes > Robô (IA)"), r.shortText);
        // No request at all: without a key the service returns its error first.
        assertEquals(0, calls);
    }

    @Test
    void failuresComeBackAsErrorResponses() throws Exception {
        status = 401;
        AiResponse r = new AiChatService(storage).process("olá");
        assertTrue(r.isError());
        assertEquals("Erro da IA (HTTP 401): Incorrect API key provided", r.shortText);
        assertEquals(r.shortText, r.fullText);

        server.stop(0);
        r = new AiChatService(storage).process("olá");
        // With the server stopped the connection fails and comes back as a connect error, not an
        // exception.
        assertTrue(r.isError() && r.shortText.startsWith("Erro: não foi possível conectar"), r.shortText);

        // A subscription file with an old trial start makes the next call fail with a trial-period
        // message.
        try (OutputStream out = storage.writeFile("SYS.H/AppData/License/subscription.json", false)) {
            out.write("{\"trialStart\":\"2020-01-01\"}".getBytes(StandardCharsets.UTF_8));
        }
        r = new AiChatService(storage).process("olá");
        assertTrue(r.isError() && r.shortText.contains("período de teste"), r.shortText);
    }
}
