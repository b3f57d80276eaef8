/*
 * Opens the clock app over a temp-folder DesktopStorage. It adds an alarm through the canvas
 * listener with a comma in its label, then checks that a second app instance reads the alarm back
 * with its label whole and enabled.
 */
package com.telrolin.app.clock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.ui.FakeDevices;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClockAppTest {

    @TempDir Path dir;

    private ClockCanvas open() {
        Storage storage = new DesktopStorage(dir.resolve("user"), dir);
        Display display = FakeDevices.display(new ArrayList<>());
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
        ClockApp app = new ClockApp();
        app.init(os);
        return (ClockCanvas) app.getScreen().getLayout().children.get(0).widget;
    }

    @Test
    void anAlarmWhoseLabelHasACommaIsReadBackWhole() {
        ClockCanvas c = open();
        c.listener.onAddAlarm();
        c.listener.onAlarmEditorUpdateLabel("Remédio, vitamina");
        c.listener.onAlarmEditorSave();
        // A fresh open() rereads storage, and the test expects the added alarm at index 3 of the
        // reloaded array.
        ClockCanvas.AlarmEntry a = open().alarms[3];
        // Label and enabled flag are compared as one list, so a failure message shows both.
        assertEquals(List.of("Remédio, vitamina", true), List.of(a.label, a.on));
    }
}
