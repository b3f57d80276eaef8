/*
 * Writes a profile file by hand, opens the EuSou app on it and clicks Salvar. It then checks that
 * the saved text still begins with the original, so no answer shifted into another field on the
 * way through.
 */
package com.telrolin.app.eusou;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.ui.FakeDevices;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

class EuSouAppTest {

    @TempDir
    Path dir;

    /** An answer with an empty line is read back into its own field: opening and saving keeps every answer. */
    @Test
    void anAnswerWithAnEmptyLineReopensInItsOwnField() throws Exception {
        Storage storage = new DesktopStorage(dir.resolve("user"), dir);
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage
                : name.equals("getDisplay") ? FakeDevices.display(new ArrayList<>()) : null);
        Path profile = dir.resolve("AppData/EuSou/perfil.txt");
        Files.createDirectories(profile.getParent());
        // Question and answer lines are separated by blank lines, and the answer Ana, blank, Silva
        // holds an inner empty line that must stay inside the Nome answer.
        String saved = "Nome\nAna\n\nSilva\n\nApresentação (quem você é em poucas palavras)\nOi\n\n";
        Files.writeString(profile, saved, StandardCharsets.UTF_8);

        EuSouApp app = new EuSouApp();
        app.init(os);
        // A pressed left button at (420, 36), where the Salvar button is laid out.
        app.getScreen().handleInput(FakeDevices.mouse(480 - 60, 36, true, 0));   // Salvar

        assertTrue(Files.readString(profile, StandardCharsets.UTF_8).startsWith(saved), Files.readString(profile));
    }
}
