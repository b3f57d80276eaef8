package com.telrolin.app.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telrolin.core.ai.AiConfig;
import com.telrolin.core.api.Display;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.FakeDevices;
import com.telrolin.ui.widget.feedback.AlertModalWidget;
import com.telrolin.ui.widget.feedback.InputModal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

class IdeTextTabTest {

    /** Caret at the end of line 7, then the text is replaced by one empty line (Excluir): the caret stands at 1:1. */
    @Test
    void aShorterTextTakesTheCaretInsideIt() {
        Display display = new SwingDisplay(new Dimension(960, 640));
        SwingInput in = new SwingInput();
        IdeTextTab tab = new IdeTextTab(FakeDevices.os((name, a) -> name.equals("getDisplay") ? display : null),
                new ArrayList<>(List.of("a", "b", "c", "d", "e", "f", "}")));
        for (int i = 0; i < 7; i++) {
            in.injectKey(i < 6 ? 40 : 39, '\0');   // six times down, once right: 7:2
            tab.update(in, 0, 84, 480, 236);
        }
        List<String> empty = new ArrayList<>(List.of(""));
        tab.setTextLines(empty);
        tab.render(display, 0, 84, 480, 236);
        in.injectKey('x', 'x');
        tab.update(in, 0, 84, 480, 236);
        assertEquals(List.of("x"), empty);
    }

    /** The AI's program replaces the text with its lines, and a "\n" inside a string stays in it. */
    @Test
    void generatedCodeKeepsTheEscapesInItsStrings(@TempDir Path dir) throws Exception {
        String code = "int main() {\n    printf(\"Ola\\n\");\n}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", ex -> {
            byte[] body = ("{\"choices\":[{\"message\":{\"content\":" + new Gson().toJson(code) + "}}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.setProperty("aurora.ai.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        try {
            DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir);
            AiConfig config = AiConfig.load(storage);
            config.apiKey = "sk-test";
            config.save(storage);
            Display display = new SwingDisplay(new Dimension(960, 640));
            List<String> lines = new ArrayList<>(List.of(""));
            IdeTextTab tab = new IdeTextTab(FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null), lines);
            SwingInput in = new SwingInput();
            tab.openAiComposer();
            in.injectKey('x', 'x');
            tab.update(in, 0, 84, 480, 236);
            in.injectKey(10, '\n');
            tab.update(in, 0, 84, 480, 236);
            for (int i = 0; i < 100 && tab.isAiComposerOpen(); i++) Thread.sleep(50);
            assertEquals(List.of("int main() {", "    printf(\"Ola\\n\");", "}"), lines);
        } finally {
            server.stop(0);
            System.clearProperty("aurora.ai.url");
        }
    }

    /** Saving where the folder can't be made: an alert says so and the program keeps its old name. */
    @Test
    void aFailedSaveIsShown(@TempDir Path dir) throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Path folder = Path.of(storage.resolveAbsolutePath("USUARIO/APP.H"));
        Files.createDirectories(folder.getParent());
        Files.writeString(folder, "");   // a file where the folder goes
        Display display = new SwingDisplay(new Dimension(960, 640));
        IDEApp ide = new IDEApp();
        ide.init(FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null));
        Field modal = IDEApp.class.getDeclaredField("saveModal");
        modal.setAccessible(true);
        InputModal save = (InputModal) modal.get(ide);
        save.value = "ola";
        save.onConfirm.run();
        assertTrue(ide.getScreen().overlay instanceof AlertModalWidget);
        Field name = IDEApp.class.getDeclaredField("enderecoarquivo");
        name.setAccessible(true);
        assertEquals("", name.get(ide));
    }

    /** Three blocks dropped 10 px apart in one column: snapping stacks them 32 px apart and ends. */
    @Test
    void blocksDroppedCloseTogetherSnapIntoAStack() {
        List<IdeBlock> blocks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            IdeBlock b = new IdeBlock("custom", "f" + i + "();", new int[]{150, 150, 150});
            b.x = 10;
            b.y = 10 + i * 10;
            blocks.add(b);
        }
        IdeBlockManager manager = new IdeBlockManager();
        manager.setCurrentBlocks(blocks);
        assertTimeoutPreemptively(Duration.ofSeconds(2), manager::snapBlocks);
        assertEquals(List.of(10, 42, 74), blocks.stream().map(b -> b.y).toList());
    }

    /** A half-typed line goes to the blocks and back unchanged. */
    @Test
    void aHalfTypedLineBecomesABlock() {
        assertEquals(List.of("print(\"Ola", ""), IdeCompiler.parseBlocksToText(IdeCompiler.parseTextToBlocks(List.of("print(\"Ola"))));
    }

    /** Conditions with calls or inner parentheses go to the blocks and back unchanged. */
    @Test
    void conditionsWithParenthesesKeepTheirText() {
        List<String> text = List.of("if (soma(1, 2) > 2) {", "    print(\"sim\");", "}", "while (!(x > 0)) {", "}", "");
        assertEquals(text, IdeCompiler.parseBlocksToText(IdeCompiler.parseTextToBlocks(text)));
    }
}
