package com.telrolin.app.notepad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telrolin.app.markdown.MarkdownApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.system.CryptoUtils;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.FakeDevices;
import com.telrolin.ui.widget.core.Screen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Each test runs the same steps on NotepadApp and on MarkdownApp, against a real DesktopStorage
 * rooted in the temp folder.
 */
class NotepadAppTest {

    @TempDir
    Path dir;

    /** Bloco de Notas and Markdown on a first run open the note asked for, and a saved note
     *  (each line ends with \n) reopens without an empty line at the end. */
    @Test
    void aSavedNoteReopensWithTheSameLines() throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Display display = new SwingDisplay(new Dimension(960, 640));
        // The fake system answers only getStorage and getDisplay. Every other call gets null, so
        // both apps must start with just these two.
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
        for (Application app : new Application[]{new NotepadApp("teste.txt"), new MarkdownApp("teste.md")}) {
            boolean md = app instanceof MarkdownApp;
            Path note = Path.of(storage.resolveAbsolutePath(md ? "USUARIO/Markdown/teste.md" : "USUARIO/Documents/AuroraNotes/teste.txt"));
            Files.createDirectories(note.getParent());
            Files.writeString(note, "Ola\nmundo\n");

            app.init(os);
            Thread.sleep(300);   // the note is read off the UI thread
            SwingInput in = new SwingInput();
            in.injectKey('!', '!');
            app.getScreen().handleInput(in);   // typed at the cursor, the end of the text
            app.onDestroy();
            // onDestroy does not wait for the save, so this polls up to 100 × 20 ms = 2 s for the
            // "!" to reach the file.
            for (int i = 0; i < 100 && !Files.readString(note).contains("!"); i++) Thread.sleep(20);
            // The "!" must land after "mundo", not on a line of its own. That shows the final \n
            // was not loaded as an extra empty line. The message names the app that failed.
            assertEquals("Ola\nmundo!\n", Files.readString(note), app.getClass().getSimpleName());
        }
    }

    /** A protected note opened with its password and edited is saved encrypted with that password. */
    @Test
    void anOpenedProtectedNoteIsSavedEncrypted() throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Display display = new SwingDisplay(new Dimension(960, 640));
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
        for (Application app : new Application[]{new NotepadApp(), new MarkdownApp()}) {
            Path notes = Path.of(storage.resolveAbsolutePath(app instanceof MarkdownApp ? "USUARIO/Markdown" : "USUARIO/Documents/AuroraNotes"));
            Files.createDirectories(notes);
            // The click below expects segredo.sec to be the only note listed. This marker is
            // written first so that holds.
            Files.writeString(notes.resolve(".examples_created"), "1");
            Files.writeString(notes.resolve("segredo.sec"), CryptoUtils.encrypt("Ola\nmundo\n", "abc"));

            app.init(os);
            // Coordinates assume the 960×640 display built above.
            click(app.getScreen(), display, 60, 128);   // segredo.sec, the only note listed
            type(app.getScreen(), "abc\n");   // its password
            waitIdle(app.getScreen());   // read and decrypted off the UI thread
            type(app.getScreen(), "!");
            app.onDestroy();
            // Saving also raises the cover, so this waits for the encrypted write to finish.
            waitIdle(app.getScreen());
            assertEquals("Ola\nmundo!\n", CryptoUtils.decrypt(Files.readString(notes.resolve("segredo.sec")), "abc"), app.getClass().getSimpleName());
        }
    }

    /** Protecting a note leaves only its encrypted copy. */
    @Test
    void aProtectedNoteLeavesNoPlainCopy() throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Display display = new SwingDisplay(new Dimension(960, 640));
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
        for (Application app : new Application[]{new NotepadApp("teste.txt"), new MarkdownApp("teste.md")}) {
            boolean md = app instanceof MarkdownApp;
            Path note = Path.of(storage.resolveAbsolutePath(md ? "USUARIO/Markdown/teste.md" : "USUARIO/Documents/AuroraNotes/teste.txt"));
            Files.createDirectories(note.getParent());
            Files.writeString(note, "Ola\n");

            app.init(os);
            Thread.sleep(300);   // the note is read off the UI thread
            // The two apps place Proteger at different x positions on their toolbars.
            click(app.getScreen(), display, md ? 388 : 352, 75);   // Proteger
            type(app.getScreen(), "abc\n");
            waitIdle(app.getScreen());   // encrypted and written off the UI thread
            assertEquals("Ola\n", CryptoUtils.decrypt(Files.readString(note.resolveSibling("teste.sec")), "abc"));
            // The plain .txt or .md file must be gone, not just joined by the .sec copy.
            assertFalse(Files.exists(note), note.getFileName() + " left in plain text");
            app.onDestroy();
        }
    }

    /** A press held for two frames, then released. */
    private static void click(Screen screen, Display display, int x, int y) {
        Input press = FakeDevices.mouse(x, y, true, 0);
        Input release = FakeDevices.mouse(x, y, false, 0);
        // A render comes before every input, so the screen has laid out its widgets before the
        // input is hit-tested.
        for (Input in : new Input[]{press, press, release}) {
            screen.render(display);
            screen.handleInput(in);
        }
    }

    /** Until the app's "Abrindo..." or "Salvando..." cover is gone. */
    private static void waitIdle(Screen screen) throws InterruptedException {
        // The wait is capped at 500 × 20 ms = 10 s. On timeout it returns quietly, and the next
        // assertion reports the failure.
        for (int i = 0; i < 500 && screen.overlay != null; i++) Thread.sleep(20);
    }

    /**
     * Each character is sent as its own key event. '\n' goes as key code 10 (Enter); any other
     * character uses itself as the code.
     */
    private static void type(Screen screen, String text) {
        for (char c : text.toCharArray()) {
            SwingInput in = new SwingInput();
            in.injectKey(c == '\n' ? 10 : c, c);
            screen.handleInput(in);
        }
    }
}
