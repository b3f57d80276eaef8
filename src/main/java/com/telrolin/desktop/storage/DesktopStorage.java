/*
 * Implements Storage on the local file system by turning each virtual path into a real Path
 * through resolve, which every path-taking operation calls first. normalizeVirtualPath cleans the
 * path, and resolve then routes it by its USUARIO or SYS.H prefix. User folder aliases are settled
 * by checking which candidate folder exists on disk. A missing file or failed open shows up as
 * false, null or an empty list rather than an exception.
 */
package com.telrolin.desktop.storage;

import com.telrolin.core.api.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Maps virtual Storage paths onto real folders:
 *
 * - {@code USUARIO/<ANY>} resolves against the user root, with PT-BR and
 *   English aliases for the common user folders (Desktop, Documents,
 *   Downloads, Music, Pictures, Videos).
 * - {@code SYS.H/<path>} resolves against the system root.
 *
 * The single-argument constructor uses a flat layout where every path
 * resolves against one base directory.
 */
public class DesktopStorage implements Storage {

    private final Path userRoot;
    private final Path sysRoot;
    /**
     * True only for the single-argument constructor, where both roots are the same base and
     * resolve skips prefix routing. In that case SYS.H/AppData/x resolves to base/SYS.H/AppData/x.
     */
    private final boolean legacyFlatLayout;

    public DesktopStorage(String legacyBasePath) {
        Path base = Paths.get(legacyBasePath).toAbsolutePath().normalize();
        this.userRoot = base;
        this.sysRoot = base;
        this.legacyFlatLayout = true;
        // The mkdirs result is not checked.
        base.toFile().mkdirs();
    }

    public DesktopStorage(Path userRoot, Path sysRoot) {
        this.userRoot = userRoot.toAbsolutePath().normalize();
        this.sysRoot = sysRoot.toAbsolutePath().normalize();
        this.legacyFlatLayout = false;
        this.userRoot.toFile().mkdirs();
        this.sysRoot.toFile().mkdirs();
    }

    /**
     * Example: SD1\USUARIO\Docum\a.txt normalizes to USUARIO/Docum/a.txt and goes to
     * resolveUserRelative. A null or empty path gives the user root.
     */
    public Path resolve(String path) {
        String normalized = normalizeVirtualPath(path);
        if (normalized.isEmpty()) {
            return userRoot;
        }
        if (legacyFlatLayout) {
            return userRoot.resolve(normalized).normalize();
        }
        // Prefix matching is case-sensitive, so usuario/x is not routed here and ends up under the
        // user root as a plain relative path.
        if (normalized.equals("USUARIO") || normalized.startsWith("USUARIO/")) {
            String rel = normalized.equals("USUARIO") ? "" : normalized.substring("USUARIO/".length());
            return resolveUserRelative(rel);
        }
        if (normalized.equals("SYS.H") || normalized.startsWith("SYS.H/")) {
            String rel = normalized.equals("SYS.H") ? "" : normalized.substring("SYS.H/".length());
            return sysRoot.resolve(rel).normalize();
        }
        // A path with no known prefix stays relative to the user root. An absolute host path comes
        // back as is, because Path.resolve returns an absolute argument unchanged.
        return userRoot.resolve(normalized).normalize();
    }

    private Path resolveUserRelative(String rel) {
        if (rel.isEmpty()) {
            return userRoot;
        }
        // Splits at whichever separator comes first, so only the first segment is checked against
        // the aliases.
        int slashIdx = rel.indexOf('/');
        int backslashIdx = rel.indexOf('\\');
        int splitIdx = -1;
        if (slashIdx >= 0 && backslashIdx >= 0) splitIdx = Math.min(slashIdx, backslashIdx);
        else if (slashIdx >= 0) splitIdx = slashIdx;
        else if (backslashIdx >= 0) splitIdx = backslashIdx;

        String firstSegment;
        String tail;
        if (splitIdx >= 0) {
            firstSegment = rel.substring(0, splitIdx);
            tail = rel.substring(splitIdx + 1);
        } else {
            firstSegment = rel;
            tail = "";
        }

        // Aliases so English and PT-BR folder names map to whichever
        // folder actually exists under the user root.
        String upperFirst = firstSegment.toUpperCase(Locale.ROOT);
        String mappedFolder = null;
        switch (upperFirst) {
            case "DESKTOP":
            case "ÁREA DE TRABALHO":
            case "AREA DE TRABALHO":
                mappedFolder = pickUserFolder("Desktop", "Área de Trabalho", "Area de Trabalho");
                break;
            case "DOCUM":
            case "DOCUMENTS":
            case "DOCUMENTOS":
                mappedFolder = pickUserFolder("Documents", "Documentos");
                break;
            case "DOWNLOADS":
                mappedFolder = pickUserFolder("Downloads");
                break;
            case "MUSICA":
            case "MUSIC":
            case "MÚSICA":
            case "MÚSICAS":
                mappedFolder = pickUserFolder("Music", "Música", "Músicas");
                break;
            case "IMAGEM":
            case "PICTURES":
            case "IMAGENS":
                mappedFolder = pickUserFolder("Pictures", "Imagens");
                break;
            case "VIDEOS":
            case "VÍDEOS":
                mappedFolder = pickUserFolder("Videos", "Vídeos");
                break;
            default:
                break;
        }

        if (mappedFolder != null) {
            // An empty tail resolves to the chosen folder itself; for example, USUARIO/Videos
            // gives userRoot/Vídeos when only that folder exists.
            return userRoot.resolve(mappedFolder).resolve(tail).normalize();
        }

        return userRoot.resolve(rel).normalize();
    }

    /**
     * Picks the first of the candidate folder names that exists inside userRoot,
     * or the first candidate as a fallback.
     */
    private String pickUserFolder(String... candidates) {
        // Example: given Music, Música and Músicas with only Músicas on disk, this returns
        // Músicas; if none exists, it returns Music. Each caller passes at least one name, as
        // candidates[0] requires.
        for (String name : candidates) {
            if (Files.isDirectory(userRoot.resolve(name))) {
                return name;
            }
        }
        return candidates[0];
    }

    /**
     * Converts backslashes to slashes and strips a leading "SD1/" or "SD2/"
     * prefix. Absolute host paths are returned normalized.
     */
    private static String normalizeVirtualPath(String path) {
        if (path == null) return "";
        String p = path.replace('\\', '/');
        // Only one SD1 or SD2 prefix is removed, and only when written in that case and followed
        // by a slash.
        if (p.startsWith("/SD1/")) p = p.substring(5);
        else if (p.startsWith("SD1/")) p = p.substring(4);
        else if (p.startsWith("/SD2/")) p = p.substring(5);
        else if (p.startsWith("SD2/")) p = p.substring(4);
        try {
            // Paths.get throws for names the host file system rejects, and the catch then returns
            // the cleaned string unchanged.
            Path absolute = Paths.get(p);
            if (!absolute.isAbsolute()) return p;
            // Normalizing drops . and .. segments, and backslashes from the host form are turned
            // back into slashes.
            return absolute.normalize().toString().replace('\\', '/');
        } catch (Exception e) {
            return p;
        }
    }

    @Override public boolean exists(String path) {
        return Files.exists(resolve(path));
    }

    @Override public boolean createDirectory(String path) {
        // mkdirs also returns false when the folder already exists, so false doesn't always mean a
        // failure.
        return resolve(path).toFile().mkdirs();
    }

    @Override public boolean delete(String path) {
        return resolve(path).toFile().delete();
    }

    @Override public List<String> listDirectory(String path) {
        List<String> result = new ArrayList<>();
        File folder = resolve(path).toFile();
        // A missing path or a plain file yields an empty list; entries are bare names in the order
        // listFiles gives them.
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    result.add(f.getName());
                }
            }
        }
        return result;
    }

    @Override public boolean isDirectory(String path) {
        return resolve(path).toFile().isDirectory();
    }

    @Override public InputStream readFile(String path) {
        try {
            // getSubscription relies on this null for a missing file. The caller owns the returned
            // stream and must close it.
            return new FileInputStream(resolve(path).toFile());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public OutputStream writeFile(String path, boolean append) {
        try {
            File file = resolve(path).toFile();
            // Parent folders are created so that writing into a new folder succeeds.
            file.getParentFile().mkdirs();
            return new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String resolveAbsolutePath(String path) {
        return resolve(path).toAbsolutePath().toString();
    }

    public Path getUserRoot() { return userRoot; }
    public Path getSysRoot() { return sysRoot; }

    /** Returns the absolute path of the user root. */
    @Override
    public String getRoot() {
        // Even in the two-root layout this returns the user root, not the system root.
        return userRoot.toAbsolutePath().toString();
    }
}
