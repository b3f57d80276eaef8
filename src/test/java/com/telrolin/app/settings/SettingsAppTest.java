/*
 * Opens the settings app at a numbered section over temporary storage and drives its rows through
 * the same callbacks a click and a confirmed dialog run. The stored values are then read back
 * through the classes that consume them. One test checks that an entered key and model are
 * trimmed, stored and shown masked in the row. The other checks that a lock password turns the
 * lock on, that switching the lock off empties the password, and that a new password turns it back
 * on.
 */
package com.telrolin.app.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.ai.AiConfig;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.emulator.DesktopEmulator;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.ui.widget.display.SettingsRow;
import com.telrolin.ui.widget.feedback.InputModal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import com.telrolin.ui.FakeDevices;

import java.nio.file.Path;

class SettingsAppTest {

    @TempDir
    Path dir;

    private DesktopStorage storage;

    /** Opens Ajustes at a section on a system whose storage is the temp folder. */
    private SettingsApp open(int section) {
        // Storage is made once per test and shared by every app opened here, so a later instance
        // sees what an earlier one saved.
        if (storage == null) storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        SwingDisplay display = new SwingDisplay(new Dimension(960, 640));
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
        SettingsApp app = new SettingsApp(section);
        app.init(os);
        return app;
    }

    /** Row n of the open section (row 0 is the section title). */
    private static SettingsRow row(SettingsApp app, int n) {
        // Assumes the screen's first component is the section canvas and that each child wraps a
        // SettingsRow; any other widget there makes these casts fail.
        SettingsCanvas canvas = (SettingsCanvas) app.getScreen().components.get(0);
        return (SettingsRow) canvas.children.get(n).widget;
    }

    /** Clicks the row and types the value into the dialog it opens, as Enter does. */
    private static void enter(SettingsApp app, int n, String value) {
        row(app, n).onClick.run();
        InputModal modal = (InputModal) app.getScreen().overlay;
        // The value is set on the modal directly, so no key handling is involved in these tests.
        modal.value = value;
        modal.onConfirm.run();
    }

    @Test
    void keyTypedInRoboIaIsReadBackByAiConfig() {
        SettingsApp app = open(4);
        assertEquals("Chave da API", row(app, 1).label);
        enter(app, 1, "  sk-teste-123  ");
        enter(app, 2, "gpt-teste");

        AiConfig config = AiConfig.load(storage);
        assertTrue(config.isConfigured());
        assertEquals("sk-teste-123", config.apiKey);
        assertEquals("gpt-teste", config.chatModel);
        assertEquals("••••-123", row(app, 1).value);
    }

    @Test
    void passwordSetInSegurancaIsTheLocksAndTurningTheLockOffClearsIt() {
        SettingsApp app = open(3);
        enter(app, 1, "abc123");
        assertEquals("abc123", DesktopEmulator.loadLockPassword(storage));
        assertTrue(row(app, 2).toggled);

        row(app, 2).onClick.run();   // "Pedir senha ao desbloquear" off
        assertEquals("", DesktopEmulator.loadLockPassword(storage));
        // A fresh instance shows that the toggle state is read back from storage and not only held
        // by the first app.
        assertFalse(row(open(3), 2).toggled);

        enter(open(3), 1, "nova");   // a new password turns the lock back on
        assertEquals("nova", DesktopEmulator.loadLockPassword(storage));
    }
}
