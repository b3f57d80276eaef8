/*
 * Puts an encrypted photo in the user's image folder, opens the gallery, unlocks its vault and
 * renders, which makes a decrypted copy in the Temp folder. Locking the vault again must delete
 * that copy. toggleVault reaches the private vault button by reflection and confirms the password
 * prompt with Enter.
 */
package com.telrolin.app.gallery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.core.system.CryptoUtils;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.FakeDevices;
import com.telrolin.ui.widget.input.Button;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;

class GalleryAppTest {

    @TempDir
    Path dir;

    /** The decrypted copy of a vault photo is removed when the vault is locked again. */
    @Test
    void lockingTheVaultRemovesTheDecryptedCopies() throws Exception {
        Storage storage = new DesktopStorage(dir.resolve("user"), dir);
        Display display = FakeDevices.display(new ArrayList<>());
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
        Path photo = Path.of(storage.resolveAbsolutePath("USUARIO/Imagem/foto.sec"));
        Files.createDirectories(photo.getParent());
        // encrypt's result is Base64-decoded, so the file holds raw bytes rather than text.
        Files.write(photo, Base64.getDecoder().decode(CryptoUtils.encrypt("pixels", "")));   // no system password set

        GalleryApp app = new GalleryApp();
        app.init(os);
        app.getScreen().render(display);
        toggleVault(app);
        app.getScreen().render(display);   // shows the photo through its decrypted copy
        // The copy's name is the photo's file name plus .dec, under AppData/Temp.
        Path copy = dir.resolve("AppData/Temp/foto.sec.dec");
        assertTrue(Files.exists(copy));

        toggleVault(app);
        assertFalse(Files.exists(copy));
    }

    /** Cofre button, then Enter in the password prompt. */
    private static void toggleVault(GalleryApp app) throws Exception {
        // The same button both unlocks and locks, depending on the vault's current state.
        Field f = GalleryApp.class.getDeclaredField("vaultBtn");
        f.setAccessible(true);
        ((Button) f.get(app)).onClick.run();
        SwingInput in = new SwingInput();
        // Key code 10 with char '\n' is Enter as Swing reports it, confirming the prompt as it
        // stands.
        in.injectKey(10, '\n');
        app.getScreen().handleInput(in);
    }
}
