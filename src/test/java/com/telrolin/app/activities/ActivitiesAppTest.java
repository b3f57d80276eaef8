/*
 * Runs ActivitiesApp against a local HTTP server that returns a fixed AI reply, drives its screen
 * with injected keys and reads its private currentState by reflection. After processAiCommand, the
 * test polls until the state reaches AI_RESULT before sending more keys. The server and the system
 * property are both undone in finally.
 */
package com.telrolin.app.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.telrolin.core.ai.AiConfig;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.FakeDevices;

import java.awt.event.KeyEvent;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActivitiesAppTest {

    @TempDir Path dir;

    /** The AI deletes the selected last of the three first activities; Enter in the list then opens the new last one. */
    @Test
    void enterAfterTheAiDeletedTheSelectedLastActivity() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from getAddress, so no fixed
        // port can collide.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", ex -> {
            // Every request under /v1/ gets the same chat-completions-style JSON, whose message
            // content is "[EXCLUIR] 2".
            byte[] body = "{\"choices\":[{\"message\":{\"content\":\"[EXCLUIR] 2\"}}]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        // The URL carries the chosen port. The property is cleared in finally so later tests in
        // the same JVM don't inherit it.
        System.setProperty("aurora.ai.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        try {
            Storage storage = new DesktopStorage(dir.resolve("user"), dir);
            AiConfig config = AiConfig.load(storage);
            // A key is saved so the app makes the request; AgentsAppTest shows that without a key
            // the AI call yields only an error.
            config.apiKey = "sk-test";
            config.save(storage);
            Display display = FakeDevices.display(new ArrayList<>());
            SwingInput in = new SwingInput();
            // The fake OS answers getStorage and getDisplay with the objects above, and null for
            // anything else.
            OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
            ActivitiesApp app = new ActivitiesApp();
            app.init(os);
            // Each injected key gets its own handleInput call before the next key is injected.
            in.injectKey(KeyEvent.VK_DOWN, '\0');
            app.getScreen().handleInput(in);
            in.injectKey(KeyEvent.VK_DOWN, '\0');
            app.getScreen().handleInput(in);

            app.processAiCommand("apague a última atividade");
            Field state = ActivitiesApp.class.getDeclaredField("currentState");
            state.setAccessible(true);
            // Waits up to 500 × 10 ms = 5 s. If AI_RESULT never comes, the loop just ends and the
            // final assertion fails.
            for (int i = 0; i < 500 && !state.get(app).toString().equals("AI_RESULT"); i++) Thread.sleep(10);
            // Escape leaves the AI result view. Enter then acts on the list selection, which must
            // open the editor, state EDIT.
            in.injectKey(KeyEvent.VK_ESCAPE, '\0');
            app.getScreen().handleInput(in);
            in.injectKey(KeyEvent.VK_ENTER, '\n');
            app.getScreen().handleInput(in);
            assertEquals("EDIT", state.get(app).toString());
        } finally {
            server.stop(0);
            System.clearProperty("aurora.ai.url");
        }
    }
}
