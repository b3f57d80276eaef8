/*
 * Writes a C program that assigns to an undeclared variable into temporary user storage, starts
 * the app on a fake system serving that storage and a recording display, and runs the script. It
 * then reads the app's private console list by reflection and expects the app's script-failure
 * message there.
 */
package com.telrolin.app.other;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.Display;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.ui.FakeDevices;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class OtherAppTest {

    @TempDir
    Path dir;

    /** A console-only C program with an error: the error shows in the console. */
    @Test
    void anErrorInAConsoleProgramIsShown() throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Path c = Path.of(storage.resolveAbsolutePath("USUARIO/APP.H/erro.c"));
        Files.createDirectories(c.getParent());
        Files.writeString(c, "int main() { y = 1; return 0; }");
        Display display = FakeDevices.display(new ArrayList<>());
        OtherApp app = new OtherApp();
        app.init(FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null));
        app.runScript("USUARIO/APP.H/erro.c");
        Field f = OtherApp.class.getDeclaredField("consoleOutput");
        f.setAccessible(true);
        List<?> out = (List<?>) f.get(app);
        // Polls up to 300 times at 10 ms, about three seconds, because the output may arrive after
        // runScript returns; an empty list after that fails the assertion.
        for (int i = 0; i < 300 && out.isEmpty(); i++) Thread.sleep(10);
        app.onDestroy();
        assertTrue(out.toString().contains("Erro ao executar script"), out.toString());
    }
}
