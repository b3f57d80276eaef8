/*
 * Covers how AgentsApp saves agents and dispatches them, using a fake OS backed by a
 * DesktopStorage in a temporary folder. The fake records launchApplication arguments in launched
 * instead of starting anything, so tests can check which app class each agent type is handed to.
 * The project test waits for the screen's layout to fill, edits it through its widget tree by
 * position, then waits for the overlay to close.
 */
package com.telrolin.app.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.ui.FakeDevices;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentsAppTest {

    @TempDir Path dir;
    /**
     * Filled in call order by the fake launchApplication. JUnit creates a new test instance per
     * test method, so each test starts with an empty list.
     */
    final List<Object> launched = new ArrayList<>();

    private OperatingSystem os() {
        Storage storage = new DesktopStorage(dir.resolve("user"), dir);
        var display = FakeDevices.display(new ArrayList<>());
        // The dispatch lambda must yield a value, so launchApplication returns the boolean from
        // List.add. Any other call answers null.
        return FakeDevices.os((name, a) -> switch (name) {
            case "getStorage" -> storage;
            case "getDisplay" -> display;
            case "launchApplication" -> launched.add(a[0]);
            default -> null;
        });
    }

    private static AgentsApp.CustomAgent agent(String id, int type) {
        // The name and prompt contain "|", and the prompt also a newline, so the round trip proves
        // saving survives them. The test reads back 30 as intervalMinutes, 5L as lastRunTime, "md"
        // as saveFormat, and type as given.
        return new AgentsApp.CustomAgent(id, "Agente | " + id, "linha 1\nlinha 2 | fim", 30, 5L, true, true, "md", type, false);
    }

    @Test
    void agentsSurviveARoundTripThroughStorage() {
        OperatingSystem os = os();
        // The temporary folder starts empty, so loading yields an empty list rather than an error.
        assertTrue(AgentsApp.loadCustomAgents(os).isEmpty());
        AgentsApp.saveCustomAgents(os, List.of(agent("a1", 0), agent("a2", 1)));
        List<AgentsApp.CustomAgent> back = AgentsApp.loadCustomAgents(os);
        assertEquals(2, back.size());
        AgentsApp.CustomAgent a = back.get(0);
        assertEquals("a1", a.id);
        assertEquals("Agente | a1", a.name);
        assertEquals("linha 1\nlinha 2 | fim", a.prompt);
        assertEquals(30, a.intervalMinutes);
        assertEquals(5L, a.lastRunTime);
        assertEquals("md", a.saveFormat);
        // The second agent keeps type 1, so the saved order survives as well.
        assertEquals(1, back.get(1).type);
    }

    @Test
    void eachAgentTypeRunsItsOwnWay() throws Exception {
        OperatingSystem os = os();
        AgentsApp app = new AgentsApp();
        app.init(os);

        app.runAgent(agent("ctx", 1));
        // Type 1 is handed to launchApplication as a ContextAgentApp, and type 2 as a
        // ProjectAgentApp.
        assertInstanceOf(ContextAgentApp.class, launched.get(0));
        app.runAgent(agent("proj", 2));
        assertInstanceOf(ProjectAgentApp.class, launched.get(1));

        // a plain agent makes one AI call (here without a key) and writes it to its history
        app.runSimpleAgent(agent("plain", 0));
        // Type 0 runs in place: launched still holds only the two earlier apps.
        assertEquals(2, launched.size());
        // The file lies under dir because dir is DesktopStorage's second argument. Its name ends
        // in the agent id.
        String history = Files.readString(dir.resolve("AppData/Agents/history_plain.txt"));
        // Even a failed call leaves an entry, marked unread and carrying the error text.
        assertTrue(history.startsWith("[UNREAD] "), history);
        assertTrue(history.contains("[AGENTES] Erro"), history);
    }

    /** Without an AI key no answer says CONCLUIDO: the project still ends after a number of tasks. */
    @Test
    void aProjectWhoseModelNeverFinishesStops() throws Exception {
        ProjectAgentApp app = new ProjectAgentApp(os(), agent("proj", 2));
        // The layout fills in after construction, so the loop polls up to 500 × 10 ms = 5 s for
        // its first children.
        for (int i = 0; i < 500 && app.getScreen().getLayout().children.isEmpty(); i++) Thread.sleep(10);
        // Widgets are found by position. Layout child 1 is the scroll area. Its child 3 is a row
        // whose second widget is a TextArea, and its child 5 is a row whose second widget is the
        // Button whose onClick is run.
        VerticalScrollArrangement scroll = (VerticalScrollArrangement) app.getScreen().getLayout().children.get(1).widget;
        ((TextArea) ((HorizontalArrangement) scroll.children.get(3).widget).children.get(1).widget).value = "um resumo";
        ((Button) ((HorizontalArrangement) scroll.children.get(5).widget).children.get(1).widget).onClick.run();
        // Polls up to 1000 × 10 ms = 10 s for the overlay to clear. The assertion then fails if it
        // is still open.
        for (int i = 0; i < 1000 && app.getScreen().overlay != null; i++) Thread.sleep(10);
        assertNull(app.getScreen().overlay);
    }
}
