/*
 * Tests the file manager's routing of files to apps, its import into the asking app's folder, and
 * its content search. A reflective proxy stands in for the OperatingSystem: launchApplication
 * pushes and inits an app on a local stack, exitCurrentApplication pops and destroys the top one,
 * openFileOrPrompt delegates to FileManagerApp.open, and showAlert records the message. Assertions
 * read the top of the stack to see which app the system would show.
 */
package com.telrolin.app.filemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.app.encyclopedia.EncyclopediaApp;
import com.telrolin.app.gallery.GalleryApp;
import com.telrolin.app.ide.IDEApp;
import com.telrolin.app.markdown.MarkdownApp;
import com.telrolin.app.notepad.NotepadApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.widget.input.Button;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class FileManagerAppTest {

    @TempDir
    Path dir;

    private DesktopStorage storage;
    private OperatingSystem os;
    private final List<Application> stack = new ArrayList<>();   // last = current app
    /**
     * Messages passed to showAlert, in call order.
     */
    private final List<String> alerts = new ArrayList<>();

    /** A system over the temp folder whose openFileOrPrompt is DesktopEmulator's: FileManagerApp.open. */
    @BeforeEach
    void setUp() {
        storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Display display = new SwingDisplay(new Dimension(960, 640));
        // The lambda reads os when it is called, after this assignment, so init and open receive
        // the proxy itself.
        os = proxy(OperatingSystem.class, (name, args) -> {
            switch (name) {
                case "getStorage": return storage;
                case "getDisplay": return display;
                // The app is pushed before init, so during init current() already returns it.
                case "launchApplication": stack.add((Application) args[0]); ((Application) args[0]).init(os); return null;
                case "exitCurrentApplication": stack.remove(stack.size() - 1).onDestroy(); return null;
                case "openFileOrPrompt": FileManagerApp.open(os, (String) args[0]); return null;
                // Only the second argument is kept; the first is ignored here.
                case "showAlert": alerts.add((String) args[1]); return null;
                case "getRunningApps":
                    List<String> names = new ArrayList<>();
                    // Inserting at index 0 reverses the stack, so the list runs from the top app
                    // down.
                    for (Application a : stack) names.add(0, a.getClass().getSimpleName());
                    return names;
                default: return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object r = answer.apply(m.getName(), a);
            // A proxy method with a primitive return type cannot return null without a
            // NullPointerException, so int and boolean get 0 and false.
            if (r == null && m.getReturnType() == int.class) return 0;
            if (r == null && m.getReturnType() == boolean.class) return false;
            return r;
        });
    }

    private void file(String path, String text) throws Exception {
        // Writes through the storage's own path mapping, so the file sits where the apps will look
        // for it.
        Path p = Path.of(storage.resolveAbsolutePath(path));
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    private Application current() { return stack.get(stack.size() - 1); }

    /** Música and Vídeos are left out: their playback waits on JavaFX, which can't start without GTK 3. */
    @Test
    void eachFileOpensWithTheAppOfItsTypeAndAnyOtherIsRefused() throws Exception {
        // Map.of gives no iteration order, so each case must pass whichever app was launched
        // before it.
        Map<String, Class<?>> byType = Map.of(
                "USUARIO/Imagem/foto.png", GalleryApp.class,
                "USUARIO/Documents/nota.txt", NotepadApp.class,
                "USUARIO/Markdown/leia.md", MarkdownApp.class,
                "USUARIO/APP.H/main.c", IDEApp.class,
                "USUARIO/pagina.html", EncyclopediaApp.class,
                "USUARIO/Projetos/dados.xyz", FileManagerApp.class);
        for (String path : byType.keySet()) file(path, "x");
        for (Map.Entry<String, Class<?>> e : byType.entrySet()) {
            // For the unknown .xyz type the test opens the folder instead, which must open in the
            // file manager itself.
            String path = e.getValue() == FileManagerApp.class ? "USUARIO/Projetos" : e.getKey();
            os.openFileOrPrompt(path);
            assertEquals(e.getValue(), current().getClass(), path);
        }
        // Opening a file of unknown type and a missing file must each raise an alert and push no
        // app.
        int opened = stack.size();
        os.openFileOrPrompt("USUARIO/Projetos/dados.xyz");
        os.openFileOrPrompt("USUARIO/sumiu.txt");
        assertEquals(opened, stack.size());
        assertEquals(2, alerts.size());
    }

    @Test
    void importCopiesIntoTheAskingAppsFolderAndOpensTheCopy() throws Exception {
        // The gallery is launched first so that it is the app the file manager is asked from.
        os.launchApplication(new GalleryApp());
        Application gallery = current();
        FileManagerApp files = new FileManagerApp();
        os.launchApplication(files);
        Path host = dir.resolve("host/gato.png");
        Files.createDirectories(host.getParent());
        Files.write(host, new byte[]{1, 2, 3});

        // The copy goes into USUARIO/Imagem, the gallery's folder, keeping the file name and
        // bytes.
        files.importFile(host.toFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Path.of(storage.resolveAbsolutePath("USUARIO/Imagem/gato.png"))));

        // An empty input pass is enough to run the pending step; the old gallery instance must be
        // replaced, not reused.
        files.getScreen().handleInput(new SwingInput());   // Arquivos and the old Galeria close, a new one shows the copy
        assertEquals(1, stack.size());
        assertTrue(current() instanceof GalleryApp);
        assertNotSame(gallery, current());
        assertTrue(current().isFullScreen());   // Galeria is showing the picture
    }

    @Test
    void searchFindsAFileByAWordInsideAndOpensIt() throws Exception {
        file("USUARIO/Documents/receita.txt", "Bolo de cenoura com chocolate");
        file("USUARIO/Documents/lista.txt", "arroz, feijão");
        FileManagerApp files = new FileManagerApp();
        os.launchApplication(files);

        // Focus and value are set directly instead of typing each character.
        files.searchBar.focused = true;
        files.searchBar.value = "cenoura";
        SwingInput in = new SwingInput();
        // Enter is sent as key code only, with a zero char.
        in.injectKey(KeyEvent.VK_ENTER, '\0');
        files.getScreen().handleInput(in);   // Enter starts the search off the UI thread
        // Polls up to 200 times at 10 ms, about two seconds, running handleInput each time so
        // results from the background search can reach the list.
        for (int i = 0; i < 200 && files.list.children.isEmpty(); i++) {
            Thread.sleep(10);
            files.getScreen().handleInput(in);
        }
        assertEquals(1, files.list.children.size());
        Button hit = (Button) files.list.children.get(0).widget;
        // The label is the path under USUARIO plus a note that the match was found in the file's
        // content.
        assertEquals("Documents/receita.txt  (no conteúdo)", hit.Text);
        // Clicking the hit opens the .txt file, which must bring up the notepad.
        hit.Click();
        assertTrue(current() instanceof NotepadApp);
    }
}
