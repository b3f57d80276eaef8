package com.telrolin.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telrolin.app.activities.ActivitiesApp;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.ui.FakeDevices;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class BackgroundServicesTest {

    @TempDir
    Path dir;

    /** An activity whose time came while Atividades was open: the alarm switches it off on disk, and
     *  "Desligar" opens it in the app as switched off, so saving in the app doesn't set it off again. */
    @Test
    void aDueActivityRingsOnceAndOpensSwitchedOff() throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Display display = new SwingDisplay(new Dimension(960, 640));
        ActivitiesApp app = new ActivitiesApp();
        Runnable[] alarm = {null};
        OperatingSystem os = FakeDevices.os((name, a) -> {
            switch (name) {
                case "getStorage": return storage;
                case "getDisplay": return display;
                case "launchOrResumeApplication": return app;
                case "showFullScreenAlarm": alarm[0] = (Runnable) a[1]; return null;
                default: return null;
            }
        });
        Path saved = Path.of(storage.resolveAbsolutePath("SYS.H/AppData/Atividades/1.txt"));
        Files.createDirectories(saved.getParent());
        Files.writeString(saved.resolveSibling(".initialized"), "");
        Files.writeString(saved, "Estudar|Prova|10|0|1|1|2020");
        app.init(os);

        Field osField = BackgroundServices.class.getDeclaredField("os");
        osField.setAccessible(true);
        osField.set(null, os);
        Method due = BackgroundServices.class.getDeclaredMethod("segundoplano_processamento_atividades");
        due.setAccessible(true);
        due.invoke(null);
        assertNotNull(alarm[0]);
        assertEquals("Estudar|Prova|10|0|1|1|0", Files.readString(saved).trim());

        alarm[0].run();   // Desligar
        Field list = ActivitiesApp.class.getDeclaredField("activities");
        list.setAccessible(true);
        Object activity = ((List<?>) list.get(app)).get(0);
        Field ano = activity.getClass().getDeclaredField("ano");
        ano.setAccessible(true);
        assertEquals(0, ano.getInt(activity));
        Field edited = ActivitiesApp.class.getDeclaredField("currentEditActivity");
        edited.setAccessible(true);
        assertEquals(activity, edited.get(app));
        osField.set(null, null);
    }
}
