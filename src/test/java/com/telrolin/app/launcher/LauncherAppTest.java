/*
 * Checks that launcher shortcuts of three kinds open their targets: FOLDER opens the file manager
 * at that path, C opens the IDE on the source file, and FILE_C runs the program in OtherApp. A
 * proxy system records launched apps on a stack and routes openFileOrPrompt to
 * FileManagerApp.open.
 */
package com.telrolin.app.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.app.filemanager.FileManagerApp;
import com.telrolin.app.ide.IDEApp;
import com.telrolin.app.other.OtherApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.lang.reflect.Field;
import com.telrolin.ui.FakeDevices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class LauncherAppTest {

    @TempDir
    Path dir;

    private final List<Application> stack = new ArrayList<>();   // last = current app

    /**
     * Reads a private field declared on the object's own class, not on a superclass.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Folder, C (App) and Outros' pinned C program shortcuts open their own target, as the launcher's user made them. */
    @Test
    void shortcutsOpenTheirTarget() throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Path c = Path.of(storage.resolveAbsolutePath("USUARIO/APP.H/ola.c"));
        Files.createDirectories(c.getParent());
        Files.writeString(c, "int main() { printf(\"Soma: %d\\n\", 4 + 6); return 0; }");
        storage.createDirectory("USUARIO/Documents");
        Display display = new SwingDisplay(new Dimension(960, 640));
        // A one-element array lets the lambda refer to the system it is being passed to, which a
        // plain local could not do before it is assigned.
        OperatingSystem[] os = new OperatingSystem[1];
        os[0] = FakeDevices.os((name, a) -> {
            switch (name) {
                case "getStorage": return storage;
                case "getDisplay": return display;
                // Pushed before init, so the launched app is already on the stack while it starts.
                case "launchApplication": stack.add((Application) a[0]); ((Application) a[0]).init(os[0]); return null;
                case "openFileOrPrompt": FileManagerApp.open(os[0], (String) a[0]); return null;
                default: return null;
            }
        });
        LauncherApp launcher = new LauncherApp();
        launcher.init(os[0]);

        launcher.launchSelected(new LauncherApp.AppEntry("Docs", 0, 0, "", "FOLDER", "USUARIO/Documents"));
        // The folder shortcut leaves a file manager on top whose currentPath is the target.
        assertEquals("USUARIO/Documents", field(stack.get(stack.size() - 1), "currentPath"));
        launcher.launchSelected(new LauncherApp.AppEntry("OlaC", 0, 0, "", "C", "USUARIO/APP.H/ola.c"));
        assertTrue(stack.get(stack.size() - 1) instanceof IDEApp);
        assertEquals("USUARIO/APP.H/ola.c", field(stack.get(stack.size() - 1), "enderecoarquivo"));

        launcher.launchSelected(new LauncherApp.AppEntry("ola", 0, 0, "ide", "FILE_C", "USUARIO/APP.H/ola.c"));
        Application other = stack.get(stack.size() - 1);
        assertTrue(other instanceof OtherApp);
        List<?> out = (List<?>) field(other, "consoleOutput");
        // Output arrives asynchronously: wait up to about 3 seconds for a first line, then 100 ms
        // more for the rest.
        for (int i = 0; i < 300 && out.isEmpty(); i++) Thread.sleep(10);
        Thread.sleep(100);
        // Destroyed before asserting, so the app is torn down even when the assertion fails.
        other.onDestroy();
        // 4 + 6 printed with %d must read Soma: 10.
        assertTrue(out.toString().contains("Soma: 10"), out.toString());
    }
}
