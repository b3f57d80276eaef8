package com.telrolin.app.notepad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.app.markdown.MarkdownApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.FakeDevices;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;

class NotepadAppTest {

    @TempDir
    Path dir;

    /** Bloco de Notas and Markdown on a first run open the note asked for, and a saved note
     *  (each line ends with \n) reopens without an empty line at the end. */
    @Test
    void aSavedNoteReopensWithTheSameLines() throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Display display = new SwingDisplay(new Dimension(960, 640));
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
            for (int i = 0; i < 100 && !Files.readString(note).contains("!"); i++) Thread.sleep(20);
            assertEquals("Ola\nmundo!\n", Files.readString(note), app.getClass().getSimpleName());
        }
    }
}
