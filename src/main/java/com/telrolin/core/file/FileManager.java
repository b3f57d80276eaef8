/*
 * Maps a scope name and a relative path onto one Storage path, then routes file and directory
 * operations through it. Every public method calls resolveScope first, so callers never build
 * storage paths themselves. appendToFile, saveFile, delete, makeDirectory and removeDirectory
 * return false for the Asset scope before touching storage. The stream-based methods catch
 * exceptions and report failure as false or an empty string.
 */
package com.telrolin.core.file;

import com.telrolin.core.api.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class FileManager {

    private final Storage storage;

    public FileManager(Storage storage) {
        this.storage = storage;
    }

    /**
     * Scope names match case-insensitively; App and Legacy share APP/, and an unrecognized scope
     * also lands in APP/. Example: scope "cache" with "/logs/../a.txt" becomes "CACHE/a.txt".
     */
    private String resolveScope(String scope, String path) {
        // Remove a barra inicial redundante
        String cleanPath = path.startsWith("/") ? path.substring(1) : path;
        String prefix = "";

        if (scope.equalsIgnoreCase("App") || scope.equalsIgnoreCase("Legacy")) {
            prefix = "APP/";
        } else if (scope.equalsIgnoreCase("Private")) {
            prefix = "PRIVATE/";
        } else if (scope.equalsIgnoreCase("Cache")) {
            prefix = "CACHE/";
        } else if (scope.equalsIgnoreCase("Shared")) {
            prefix = "SHARED/";
        } else if (scope.equalsIgnoreCase("Asset")) {
            prefix = "ASSETS/";
        } else {
            prefix = "APP/"; // Fallback de segurança
        }
        
        return prefix + normalizeRelative(cleanPath);
    }

    /**
     * Splits on both slash and backslash, drops empty and "." segments, and lets ".." pop the
     * previous segment; a ".." with nothing to pop is discarded, so "../../x" gives "x". A
     * trailing separator survives only if something remains, e.g. "a\b/../c/" gives "a/c/".
     */
    private static String normalizeRelative(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String seg : path.split("[/\\\\]")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) {
                parts.pollLast();
                continue;
            }
            parts.addLast(seg);
        }
        String joined = String.join("/", parts);
        if (!joined.isEmpty() && (path.endsWith("/") || path.endsWith("\\"))) {
            joined += "/";
        }
        return joined;
    }

    /**
     * Opens the resolved path with append set to true and writes the text as UTF-8; a null stream
     * or any exception gives false.
     */
    public boolean appendToFile(String text, String fileName, String scope) {
        if (scope.equalsIgnoreCase("Asset")) return false; // Assets são read-only
        String resolved = resolveScope(scope, fileName);
        
        try (OutputStream os = storage.writeFile(resolved, true)) {
            if (os != null) {
                os.write(text.getBytes(StandardCharsets.UTF_8));
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Mirrors appendToFile except that writeFile receives false as its append flag.
     */
    public boolean saveFile(String text, String fileName, String scope) {
        if (scope.equalsIgnoreCase("Asset")) return false;
        String resolved = resolveScope(scope, fileName);
        
        try (OutputStream os = storage.writeFile(resolved, false)) {
            if (os != null) {
                os.write(text.getBytes(StandardCharsets.UTF_8));
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * A null stream and a read failure both return "", so callers cannot tell an empty file from
     * an absent or unreadable one.
     */
    public String readFrom(String fileName, String scope) {
        String resolved = resolveScope(scope, fileName);
        try (InputStream is = storage.readFile(resolved)) {
            if (is != null) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    public boolean delete(String fileName, String scope) {
        if (scope.equalsIgnoreCase("Asset")) return false;
        return storage.delete(resolveScope(scope, fileName));
    }

    public boolean exists(String path, String scope) {
        return storage.exists(resolveScope(scope, path));
    }

    public boolean isDirectory(String path, String scope) {
        String resolved = resolveScope(scope, path);
        // Trata como diretório o que existe mas não pode ser lido como arquivo
        if (!storage.exists(resolved)) return false;
        try (InputStream is = storage.readFile(resolved)) {
            // An IOException while opening or closing the stream counts as not a directory.
            return is == null;
        } catch (IOException e) {
            return false;
        }
    }

    public List<String> listDirectory(String directoryName, String scope) {
        return storage.listDirectory(resolveScope(scope, directoryName));
    }

    public boolean makeDirectory(String directoryName, String scope) {
        if (scope.equalsIgnoreCase("Asset")) return false;
        return storage.createDirectory(resolveScope(scope, directoryName));
    }

    /**
     * Without recursive, any listed child blocks the delete, while a null listing is treated as
     * empty. With recursive, Storage.delete alone decides the result.
     */
    public boolean removeDirectory(String directoryName, String scope, boolean recursive) {
        if (scope.equalsIgnoreCase("Asset")) return false;
        String resolved = resolveScope(scope, directoryName);
        
        if (recursive) {
            return storage.delete(resolved);
        } else {
            List<String> children = storage.listDirectory(resolved);
            if (children != null && !children.isEmpty()) return false;
            return storage.delete(resolved);
        }
    }

    /**
     * Both resources are opened up front, so the destination is opened even when the source stream
     * is null; bytes move only when both are non-null.
     */
    public boolean copyFile(String fromScope, String fromFileName, String toScope, String toFileName) {
        String fromResolved = resolveScope(fromScope, fromFileName);
        String toResolved = resolveScope(toScope, toFileName);
        
        try (InputStream is = storage.readFile(fromResolved);
             OutputStream os = storage.writeFile(toResolved, false)) {
            if (is != null && os != null) {
                is.transferTo(os);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * The source is deleted only after a successful copy; if that delete fails, the file exists in
     * both places and false is returned.
     */
    public boolean moveFile(String fromScope, String fromFileName, String toScope, String toFileName) {
        if (copyFile(fromScope, fromFileName, toScope, toFileName)) {
            return storage.delete(resolveScope(fromScope, fromFileName));
        }
        return false;
    }
}
