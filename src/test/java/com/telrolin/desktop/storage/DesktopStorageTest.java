/*
 * Runs the desktop storage on a temporary user folder and system folder. It writes and appends to
 * a file, reads it back, lists the folder, resolves a system path and deletes the file.
 */
package com.telrolin.desktop.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.Storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopStorageTest {

    @TempDir Path sandbox;

    @Test
    void writesReadsListsAndDeletesThroughStorage() throws Exception {
        Path user = sandbox.resolve("user"), sys = sandbox.resolve("appdata");
        // The Documentos folder is made on disk first, so the Documents alias has a real folder to
        // land in.
        Files.createDirectories(user.resolve("Documentos"));
        Storage storage = new DesktopStorage(user, sys);

        try (OutputStream out = storage.writeFile("USUARIO/Documents/nota.txt", false)) {
            out.write("olá".getBytes(StandardCharsets.UTF_8));
        }
        // With true the write appends, so the file holds "olá" then " mundo", read back below as
        // "olá mundo".
        try (OutputStream out = storage.writeFile("USUARIO/Documents/nota.txt", true)) {
            out.write(" mundo".getBytes(StandardCharsets.UTF_8));
        }
        // the English alias lands in the Portuguese folder that exists
        assertTrue(Files.exists(user.resolve("Documentos/nota.txt")));
        try (InputStream in = storage.readFile("USUARIO/Documentos/nota.txt")) {
            assertEquals("olá mundo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Listing gives bare file names, here only "nota.txt".
        assertEquals(java.util.List.of("nota.txt"), storage.listDirectory("USUARIO/Documentos"));
        assertTrue(storage.isDirectory("USUARIO/Documentos"));

        storage.createDirectory("SYS.H/AppData/Security");
        assertTrue(Files.isDirectory(sys.resolve("AppData/Security")));
        assertEquals(sys.resolve("AppData/x.txt").toString(), storage.resolveAbsolutePath("SYS.H/AppData/x.txt"));

        assertTrue(storage.delete("USUARIO/Documentos/nota.txt"));
        assertFalse(storage.exists("USUARIO/Documentos/nota.txt"));
        // After deletion, reading gives null rather than throwing.
        assertNull(storage.readFile("USUARIO/Documentos/nota.txt"));
    }
}
