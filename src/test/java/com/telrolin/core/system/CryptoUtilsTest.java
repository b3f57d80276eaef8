/*
 * Tests the encryption helpers and lock-password loading: password encryption round-trips only
 * with the same password, one-argument encryption uses a key other than the one written in the
 * code yet still reads text encrypted with it, and a plain lock-password file in temporary storage
 * still loads.
 */
package com.telrolin.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrolin.core.api.Storage;
import com.telrolin.desktop.emulator.DesktopEmulator;
import com.telrolin.desktop.storage.DesktopStorage;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoUtilsTest {

    @Test
    void secureNoteOpensOnlyWithItsPassword() throws Exception {
        String sec = CryptoUtils.encrypt("Diário\nsegredo", "abc123");
        // The ciphertext must not contain the plaintext verbatim.
        assertFalse(sec.contains("segredo"));
        assertEquals("Diário\nsegredo", CryptoUtils.decrypt(sec, "abc123"));
        // A password one character off must throw rather than return garbled text.
        assertThrows(GeneralSecurityException.class, () -> CryptoUtils.decrypt(sec, "abc124"));
    }

    /** The lock password is encrypted with this machine's key, not the one in the code; files written with that still read. */
    @Test
    void lockPasswordIsNotEncryptedWithTheKeyInTheCode() {
        String sec = CryptoUtils.encrypt("4321");
        assertEquals("4321", CryptoUtils.decrypt(sec));
        assertThrows(GeneralSecurityException.class, () -> CryptoUtils.decrypt(sec, "Aurora OS/SYS.H/Security"));
        assertEquals("4321", CryptoUtils.decrypt(CryptoUtils.encrypt("4321", "Aurora OS/SYS.H/Security")));
    }

    @Test
    void lockPasswordFileNotWrittenWithTheSystemKeyStillLocks(@TempDir Path sandbox) throws Exception {
        // The temporary directory starts empty for each run, so no earlier lock file can affect
        // the result.
        Storage storage = new DesktopStorage(sandbox.resolve("user"), sandbox.resolve("appdata"));
        storage.createDirectory("SYS.H/AppData/Security");
        try (OutputStream out = storage.writeFile("SYS.H/AppData/Security/senha.txt", false)) {
            // Plain text with a trailing newline, yet the loader must return "4321" alone.
            out.write("4321\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("4321", DesktopEmulator.loadLockPassword(storage));
    }
}
