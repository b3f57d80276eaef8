package com.telrolin.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telrolin.app.activities.ActivitiesApp;
import com.telrolin.app.clock.ClockApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.ui.FakeDevices;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The full-screen alarms of the background service and the app each one opens on "Desligar". */
class BackgroundServicesTest {

    @TempDir
    Path dir;

    /**
     * A one-slot array lets the proxy's lambda keep the action it is handed. JUnit builds a fresh
     * test instance per test, so the slot starts null each time.
     */
    private final Runnable[] alarm = {null};
    private DesktopStorage storage;

    /** The service's system is one whose only app is the given one; returns the alarm's action after the check. */
    private Runnable ring(Application app, String check) throws Exception {
        Display display = new SwingDisplay(new Dimension(960, 640));
        // The fake answers only these four calls. Every other call gets false, 0 or null. The
        // second argument of showFullScreenAlarm is the action the test runs as "Desligar".
        OperatingSystem os = FakeDevices.os((name, a) -> {
            switch (name) {
                case "getStorage": return storage;
                case "getDisplay": return display;
                case "launchOrResumeApplication": return app;
                case "showFullScreenAlarm": alarm[0] = (Runnable) a[1]; return null;
                default: return null;
            }
        });
        app.init(os);
        set(BackgroundServices.class, null, "os", os);
        // The checks are private static methods reached by name. Renaming one makes
        // getDeclaredMethod throw NoSuchMethodException here.
        Method m = BackgroundServices.class.getDeclaredMethod(check);
        m.setAccessible(true);
        m.invoke(null);
        // Fails if the check found nothing due and never asked for an alarm.
        assertNotNull(alarm[0]);
        return alarm[0];
    }

    private static Object get(Class<?> type, Object o, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> type, Object o, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private Path file(String path, String text) throws Exception {
        Path p = Path.of(storage.resolveAbsolutePath(path));
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return p;
    }

    @BeforeEach
    void setUp() {
        storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
    }

    /**
     * os is static in BackgroundServices, so it is cleared to keep one test's fake system out of
     * later tests.
     */
    @AfterEach
    void tearDown() throws Exception {
        set(BackgroundServices.class, null, "os", null);
    }

    /** An activity whose time came while Atividades was open: the alarm switches it off on disk, and
     *  "Desligar" opens it in the app as switched off, so saving in the app doesn't set it off again. */
    @Test
    void aDueActivityRingsOnceAndOpensSwitchedOff() throws Exception {
        file("SYS.H/AppData/Atividades/.initialized", "");
        // The last field, 2020, is the one the alarm rewrites. After ringing the file holds 0
        // there, and the opened activity's ano is 0 too.
        Path saved = file("SYS.H/AppData/Atividades/1.txt", "Estudar|Prova|10|0|1|1|2020");
        ActivitiesApp app = new ActivitiesApp();

        Runnable desligar = ring(app, "segundoplano_processamento_atividades");
        assertEquals("Estudar|Prova|10|0|1|1|0", Files.readString(saved).trim());
        desligar.run();
        Object activity = ((List<?>) get(ActivitiesApp.class, app, "activities")).get(0);
        assertEquals(0, get(activity.getClass(), activity, "ano"));
        // The activity that "Desligar" opens for editing must be that same switched-off object
        // from the list.
        assertEquals(activity, get(ActivitiesApp.class, app, "currentEditActivity"));
    }

    /** The countdown ends: "Desligar" opens Relógios on its Contagem tab. */
    @Test
    void theEndedTimerOpensTheClockOnItsTimerTab() throws Exception {
        // A timer file holding "1" must read "0" after its alarm rings.
        Path timer = file("SYS.H/AppData/Despertador/timer.txt", "1");
        ClockApp app = new ClockApp();

        ring(app, "segundoplano_processamento_contagemregressiva").run();
        assertEquals("0", Files.readString(timer).trim());
        assertEquals("TIMER", get(ClockApp.class, app, "tab").toString());
    }
}
