/*
 * Builds and populates an on-disk sandbox that mimics a user's home folder, with a user profile
 * and an appdata area under one root. The first call to init, or to any getter through ensureInit,
 * resolves the root and fills the static paths. On a new or empty profile, init unpacks a bundled
 * template, creates the standard user folders, then unpacks the picture, video, music and
 * ExCEngine archives into them. Folder names are chosen at lookup time by pickLocalizedFolder, so
 * the order of these steps decides which localized name each archive lands in.
 */
package com.telrolin.core.engine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class AuroraSandbox {
    /**
     * Set only inside init; the two roots below are always children of this one.
     */
    private static Path sandboxRoot;
    private static Path userProfileRoot;
    private static Path appDataRoot;
    /**
     * Raised at the start of init and lowered again only when setup throws, so a failed setup is
     * retried on the next access.
     */
    private static boolean initialized;

    private AuroraSandbox() {
    }

    public static synchronized void init() {
        if (initialized) return;
        // Set before any helper runs, because the helpers call getters that go through ensureInit;
        // with the flag still false they would re-enter init.
        initialized = true;

        sandboxRoot = resolveSandboxRoot();
        userProfileRoot = resolveUserProfileRoot();
        appDataRoot = resolveAppDataRoot();

        try {
            // Checked before createDirectories, which would otherwise create the root and hide
            // that it was new.
            boolean isNew = !Files.exists(sandboxRoot);
            Files.createDirectories(userProfileRoot);
            Files.createDirectories(appDataRoot);
            
            // An existing root with an empty user folder, such as one that was cleared by hand, is
            // filled again just like a new one.
            if (isNew || isSandboxEmpty()) {
                // Template first, then seeding, so folders the template already holds under
                // Portuguese names are picked up by pickLocalizedFolder and not created a second
                // time in English.
                extractSandboxTemplate();
                seedWindowsLikeUserTree();
                extractGalleryExamples();
                extractVideoExamples();
                extractMusicExamples();
                extractExCEngine();
            }
        } catch (IOException e) {
            // Only IOExceptions from directory creation, the emptiness check, the template or
            // seeding reach here; the four archive extractors catch and log their own errors.
            initialized = false;
            throw new IllegalStateException("Não foi possível inicializar os arquivos do Aurora OS", e);
        }
    }
    
    /**
     * Unpacks /ExCEngine.zip into user/sandbox; the existence of that directory alone marks the
     * work as done.
     */
    private static void extractExCEngine() {
        Path targetDir = getUserProfileRoot().resolve("sandbox");
        if (Files.exists(targetDir)) {
            return; // Já extraído
        }
        try {
            Files.createDirectories(targetDir);
            // A missing resource is logged and skipped, leaving the empty target directory in
            // place.
            try (java.io.InputStream is = AuroraSandbox.class.getResourceAsStream("/ExCEngine.zip")) {
                if (is == null) {
                    System.err.println("ExCEngine.zip not found in resources!");
                    return;
                }
                try (ZipInputStream zis = new ZipInputStream(is)) {
                    ZipEntry zipEntry = zis.getNextEntry();
                    while (zipEntry != null) {
                        Path newFilePath = targetDir.resolve(zipEntry.getName());
                        if (zipEntry.isDirectory()) {
                            Files.createDirectories(newFilePath);
                        } else {
                            if (newFilePath.getParent() != null) {
                                Files.createDirectories(newFilePath.getParent());
                            }
                            Files.copy(zis, newFilePath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                        zipEntry = zis.getNextEntry();
                    }
                    zis.closeEntry();
                }
            }
        } catch (Exception e) {
            System.err.println("Falha ao descompactar ExCEngine: " + e.getMessage());
        }
    }

    /**
     * Unpacks the picture archive into the current Pictures folder, trying the classpath first and
     * then the source tree relative to the working directory.
     */
    private static void extractGalleryExamples() {
        Path targetDir = getUserPicturesDir();
        java.io.InputStream zipStream = AuroraSandbox.class.getResourceAsStream("/wallpapers_gallery.zip");
        try {
            if (zipStream == null) {
                // Fallback para arquivos desvinculados
                Path localZip = Paths.get("src", "main", "resources", "wallpapers_gallery.zip");
                if (Files.exists(localZip)) {
                    zipStream = Files.newInputStream(localZip);
                }
            }
            if (zipStream == null) {
                System.err.println("wallpapers_gallery.zip not found!");
                return;
            }
            try (ZipInputStream zis = new ZipInputStream(zipStream)) {
                ZipEntry zipEntry = zis.getNextEntry();
                while (zipEntry != null) {
                    // Entry names are resolved as they are, with nested paths such as "a/b.jpg"
                    // producing subfolders under the target.
                    Path newFilePath = targetDir.resolve(zipEntry.getName());
                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(newFilePath);
                    } else {
                        if (newFilePath.getParent() != null) {
                            Files.createDirectories(newFilePath.getParent());
                        }
                        // REPLACE_EXISTING lets a rerun on a refilled profile overwrite earlier
                        // copies instead of failing.
                        Files.copy(zis, newFilePath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    zipEntry = zis.getNextEntry();
                }
                zis.closeEntry();
            }
        } catch (Exception e) {
            System.err.println("Falha ao descompactar exemplos da galeria: " + e.getMessage());
        } finally {
            if (zipStream != null) {
                try { zipStream.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Same classpath-then-source-tree lookup as the picture extractor, aimed at the Videos folder.
     */
    private static void extractVideoExamples() {
        Path targetDir = getUserVideosDir();
        java.io.InputStream zipStream = AuroraSandbox.class.getResourceAsStream("/videos_gallery.zip");
        try {
            if (zipStream == null) {
                Path localZip = Paths.get("src", "main", "resources", "videos_gallery.zip");
                if (Files.exists(localZip)) {
                    zipStream = Files.newInputStream(localZip);
                }
            }
            if (zipStream == null) {
                System.err.println("videos_gallery.zip not found!");
                return;
            }
            try (ZipInputStream zis = new ZipInputStream(zipStream)) {
                ZipEntry zipEntry = zis.getNextEntry();
                while (zipEntry != null) {
                    Path newFilePath = targetDir.resolve(zipEntry.getName());
                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(newFilePath);
                    } else {
                        if (newFilePath.getParent() != null) {
                            Files.createDirectories(newFilePath.getParent());
                        }
                        Files.copy(zis, newFilePath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    zipEntry = zis.getNextEntry();
                }
                zis.closeEntry();
            }
        } catch (Exception e) {
            System.err.println("Falha ao descompactar exemplos de video: " + e.getMessage());
        } finally {
            if (zipStream != null) {
                try { zipStream.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Same flow again for the music archive and the Music folder.
     */
    private static void extractMusicExamples() {
        Path targetDir = getUserMusicDir();
        java.io.InputStream zipStream = AuroraSandbox.class.getResourceAsStream("/musics_gallery.zip");
        try {
            if (zipStream == null) {
                Path localZip = Paths.get("src", "main", "resources", "musics_gallery.zip");
                if (Files.exists(localZip)) {
                    zipStream = Files.newInputStream(localZip);
                }
            }
            if (zipStream == null) {
                System.err.println("musics_gallery.zip not found!");
                return;
            }
            try (ZipInputStream zis = new ZipInputStream(zipStream)) {
                ZipEntry zipEntry = zis.getNextEntry();
                while (zipEntry != null) {
                    Path newFilePath = targetDir.resolve(zipEntry.getName());
                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(newFilePath);
                    } else {
                        if (newFilePath.getParent() != null) {
                            Files.createDirectories(newFilePath.getParent());
                        }
                        Files.copy(zis, newFilePath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    zipEntry = zis.getNextEntry();
                }
                zis.closeEntry();
            }
        } catch (Exception e) {
            System.err.println("Falha ao descompactar exemplos de musica: " + e.getMessage());
        } finally {
            if (zipStream != null) {
                try { zipStream.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Each public getter triggers init lazily, so callers never see null paths once setup has
     * succeeded.
     */
    public static Path getSandboxRoot() {
        ensureInit();
        return sandboxRoot;
    }

    public static Path getUserProfileRoot() {
        ensureInit();
        return userProfileRoot;
    }

    public static Path getAppDataRoot() {
        ensureInit();
        return appDataRoot;
    }

    /**
     * Each of these folder getters resolves through pickLocalizedFolder on every call, so the
     * result can change if a localized folder appears later.
     */
    public static Path getUserDesktopDir() {
        return getUserProfileRoot().resolve(pickLocalizedFolder("Desktop", "Área de Trabalho", "Area de Trabalho"));
    }

    public static Path getUserDocumentsDir() {
        return getUserProfileRoot().resolve(pickLocalizedFolder("Documents", "Documentos"));
    }

    public static Path getUserDownloadsDir() {
        return getUserProfileRoot().resolve(pickLocalizedFolder("Downloads"));
    }

    public static Path getUserPicturesDir() {
        return getUserProfileRoot().resolve(pickLocalizedFolder("Pictures", "Imagens"));
    }

    public static Path getUserMusicDir() {
        return getUserProfileRoot().resolve(pickLocalizedFolder("Music", "Música", "Músicas"));
    }

    public static Path getUserVideosDir() {
        return getUserProfileRoot().resolve(pickLocalizedFolder("Videos", "Vídeos"));
    }

    /**
     * Case-insensitive match on "win" in os.name; a missing property falls back to "" and yields
     * false.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Runs after the template, so for each standard folder it creates only the name
     * pickLocalizedFolder chose, either an existing localized one or the first candidate.
     */
    private static void seedWindowsLikeUserTree() throws IOException {
        Files.createDirectories(getUserDesktopDir());
        Files.createDirectories(getUserDocumentsDir());
        Files.createDirectories(getUserDownloadsDir());
        Files.createDirectories(getUserMusicDir());
        Files.createDirectories(getUserPicturesDir());
        Files.createDirectories(getUserVideosDir());
        Files.createDirectories(getUserProfileRoot().resolve("APP.H"));
        Files.createDirectories(getUserProfileRoot().resolve("IA"));
        Files.createDirectories(getUserProfileRoot().resolve("IA/enciclopedia/pages"));
        Files.createDirectories(getUserProfileRoot().resolve("IA/enciclopedia/entries"));
    }

    /**
     * Precondition: userProfileRoot already exists, which init guarantees by creating it just
     * before this call.
     */
    private static boolean isSandboxEmpty() throws IOException {
        try (java.util.stream.Stream<Path> stream = Files.list(userProfileRoot)) {
            return !stream.findAny().isPresent();
        }
    }

    private static void extractSandboxTemplate() throws IOException {
        // Loaded through the class loader, so the name has no leading slash; a missing template is
        // silently skipped.
        try (java.io.InputStream is = AuroraSandbox.class.getClassLoader().getResourceAsStream("sandbox.zip")) {
            if (is == null) return;
            
            try (ZipInputStream zis = new ZipInputStream(is)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Normalizing first makes the containment check work: an entry "../x" becomes
                    // a sibling of sandboxRoot and fails startsWith.
                    Path targetPath = sandboxRoot.resolve(entry.getName()).normalize();
                    if (!targetPath.startsWith(sandboxRoot)) {
                        // Aborts the whole extraction; init turns this into an
                        // IllegalStateException and clears the initialized flag.
                        throw new IOException("Tentativa de travessia de diretório no ZIP: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(targetPath);
                    } else {
                        Files.createDirectories(targetPath.getParent());
                        Files.copy(zis, targetPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    zis.closeEntry();
                }
            }
        }
    }

    /**
     * Precedence is the aurora.sandbox.dir system property, then the AURORA_SANDBOX_DIR
     * environment variable, then a "sandbox" folder in the working directory; blank values count
     * as unset.
     */
    private static Path resolveSandboxRoot() {
        String override = System.getProperty("aurora.sandbox.dir");
        if (override == null || override.isBlank()) {
            override = System.getenv("AURORA_SANDBOX_DIR");
        }
        if (override != null && !override.isBlank()) {
            // Absolute and normalized so later startsWith checks compare like with like.
            return Paths.get(override).toAbsolutePath().normalize();
        }

        return Paths.get(System.getProperty("user.dir", "."), "sandbox").toAbsolutePath().normalize();
    }

    private static Path resolveUserProfileRoot() {
        return sandboxRoot.resolve("user");
    }

    private static Path resolveAppDataRoot() {
        return sandboxRoot.resolve("appdata");
    }

    /**
     * Returns the first candidate that already exists as a directory under the profile, else the
     * first candidate; for example, with only user/Imagens present, ("Pictures", "Imagens") yields
     * "Imagens", and on an empty profile it yields "Pictures".
     */
    private static String pickLocalizedFolder(String... candidates) {
        for (String name : candidates) {
            Path candidate = getUserProfileRoot().resolve(name);
            if (Files.isDirectory(candidate)) {
                return name;
            }
        }
        // Callers always pass at least one name, so index 0 is present.
        return candidates[0];
    }

    /**
     * Unsynchronized fast path; init itself is synchronized and checks the flag again.
     */
    private static void ensureInit() {
        if (!initialized) {
            init();
        }
    }
}
