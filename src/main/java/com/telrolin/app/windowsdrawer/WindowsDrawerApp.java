/*
 * Lists Windows Start Menu shortcuts and lets the user browse and open them through
 * WindowsDrawerCanvas. init stores the OS, creates the canvas, makes sure the icon cache folder
 * exists, scans the shortcuts and only then builds the screen, so the canvas exists before
 * loadShortcuts asks it for a first layout. Icons come first from a static in-memory map, then
 * from PNG files under the user's home. Any still missing are rendered from system icons in a
 * background executor task, which rebuilds the layout if it found new ones. Selection state lives
 * here; the canvas reads it and changes it through moveSelection and launchSelected.
 */
package com.telrolin.app.windowsdrawer;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class WindowsDrawerApp implements Application {
    private OperatingSystem os;

    // ── Dados do app ──────────────────────────────────────────────────────────
    public static class WinApp {
        public String name;
        public String path;
        public BufferedImage iconImg;

        public WinApp(String n, String p) {
            name = n;
            path = p;
        }
    }

    /**
     * Process-wide map from shortcut path to icon, shared by every instance and by the background
     * loader, so icons loaded once are reused when the app is opened again.
     */
    private static final java.util.Map<String, BufferedImage> iconCache = new java.util.HashMap<>();
    /**
     * Resolved once at class load from the user.home property.
     */
    private static final java.io.File CACHE_DIR = new java.io.File(
        System.getProperty("user.home") + java.io.File.separator + ".telrolin" + java.io.File.separator + "icon_cache");

    private List<WinApp> shortcuts;
    private int selectedIndex = 0;
    private static final int COLS = 5;

    private WindowsDrawerCanvas canvas;
    private Screen screen;

    @Override
    public Screen getScreen() {
        return screen;
    }

    /**
     * Sizes the screen to the whole display and adds the canvas as its only component at the
     * origin; it must run after init has created the canvas.
     */
    private void buildScreen() {
        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        screen = new Screen();
        screen.Title = "Apps do PC";
        screen.TitleVisible = false; // WindowsDrawerCanvas já desenha o header internamente
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = W;
        screen.Height = H;
        // Canvas é registrado como componente único da tela
        screen.addComponent(canvas, 0, 0);
    }

    // ── API pública para o canvas ──────────────────────────────────────────────
    public OperatingSystem getOS() {
        return os;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Clamps rather than wraps: with 12 shortcuts and selection 10, delta +5 gives 15, clamped to
     * 11; delta -5 from 3 gives -2, clamped to 0. Does nothing when there are no shortcuts.
     */
    public void moveSelection(int delta) {
        if (shortcuts == null || shortcuts.isEmpty())
            return;
        int total = shortcuts.size();
        int next = selectedIndex + delta;
        if (next < 0)
            next = 0;
        if (next >= total)
            next = total - 1;
        selectedIndex = next;
    }

    public void launchSelected() {
        // The bounds check covers an empty list and an index left beyond the end of a list that
        // was reloaded shorter.
        if (shortcuts != null && selectedIndex >= 0 && selectedIndex < shortcuts.size()) {
            launchShortcut(shortcuts.get(selectedIndex));
        }
    }

    public List<WinApp> getShortcuts() {
        return shortcuts;
    }

    // ── Ciclo de vida ──────────────────────────────────────────────────────────
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.shortcuts = new ArrayList<>();
        this.canvas = new WindowsDrawerCanvas(this);
        // Order matters: the cache folder must exist before the background loader writes icons,
        // and the canvas must exist before loadShortcuts calls buildLayout.
        ensureCacheDir();
        loadShortcuts();
        buildScreen();
    }

    // ── Cache de ícones em disco ───────────────────────────────────────────────
    private void ensureCacheDir() {
        if (!CACHE_DIR.exists()) CACHE_DIR.mkdirs();
    }

    /**
     * Every non-alphanumeric character becomes an underscore, so "C:\A b.lnk" maps to
     * "C__A_b_lnk.png"; paths that differ only in such characters share one cache file.
     */
    private static String cacheKey(String path) {
        return path.replaceAll("[^a-zA-Z0-9]", "_") + ".png";
    }

    /** Retorna o ícone cacheado em memória/disco, ou null se não existir. */
    public static BufferedImage getIconForPath(String path) {
        // A disk hit is also put into the memory map so later calls skip the file read; a read
        // failure falls through to null.
        if (iconCache.containsKey(path)) return iconCache.get(path);
        // Tenta carregar do disco (síncrono)
        java.io.File f = new java.io.File(CACHE_DIR, cacheKey(path));
        if (f.exists()) {
            try {
                BufferedImage img = javax.imageio.ImageIO.read(f);
                iconCache.put(path, img);
                return img;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Unlike getIconForPath, this does not touch the memory map; the caller in loadShortcuts
     * stores the result itself.
     */
    private BufferedImage loadFromDiskCache(String path) {
        java.io.File f = new java.io.File(CACHE_DIR, cacheKey(path));
        if (!f.exists()) return null;
        try { return javax.imageio.ImageIO.read(f); }
        catch (Exception e) { return null; }
    }

    /**
     * Write failures are swallowed, so an icon that can't be saved is simply rendered again on the
     * next start.
     */
    private void saveToDiskCache(String path, BufferedImage img) {
        try {
            java.io.File f = new java.io.File(CACHE_DIR, cacheKey(path));
            javax.imageio.ImageIO.write(img, "png", f);
        } catch (Exception ignored) {}
    }

    // ── Carrega os atalhos ─────────────────────────────────────────────────────
    private void loadShortcuts() {
        // Clearing first keeps a repeated call from duplicating entries.
        shortcuts.clear();
        List<File> startDirs = new ArrayList<>();

        // Both the all-users and the current-user Start Menu folders are scanned; a folder that
        // does not exist is skipped by the check below.
        startDirs.add(new File(System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs"));
        startDirs.add(new File(System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs"));

        for (File dir : startDirs) {
            if (dir.exists()) {
                // With depth 2, the Programs folder and two levels of subfolders beneath it are
                // listed.
                scanDir(dir, 2);
            }
        }

        // The case-insensitive sort fixes the grid order that both the selection index and the
        // tile indexes refer to.
        shortcuts.sort((a, b) -> a.name.compareToIgnoreCase(b.name));

        // Passo 1: aplica ícones já cacheados (memória ou disco) — instantâneo
        for (WinApp app : shortcuts) {
            // A memory hit is used first; otherwise a disk hit is also copied into memory for
            // later reopenings.
            if (iconCache.containsKey(app.path)) {
                app.iconImg = iconCache.get(app.path);
            } else {
                BufferedImage cached = loadFromDiskCache(app.path);
                if (cached != null) {
                    app.iconImg = cached;
                    iconCache.put(app.path, cached);
                }
            }
        }

        // Constrói o layout com o que já se tem (atalhos aparecem imediatamente)
        if (canvas != null && os != null) {
            // The first layout is built before any system icon is rendered, so tiles without a
            // cached icon appear right away without one.
            canvas.buildLayout(shortcuts, os.getDisplay().getWidth(), os.getDisplay().getHeight());
        }

        // Passo 2: carrega ícones faltantes em background e atualiza sem travar
        AuroraGlobals.getExecutor().execute(() -> {
            FileSystemView fsv = FileSystemView.getFileSystemView();
            boolean anyNew = false;
            for (WinApp app : shortcuts) {
                // Paths already filled in step 1 are in the memory map, so they are skipped here
                // without touching the file system view.
                if (iconCache.containsKey(app.path)) {
                    app.iconImg = iconCache.get(app.path);
                    continue;
                }
                try {
                    File f = new File(app.path);
                    Icon icon = fsv.getSystemIcon(f);
                    if (icon != null) {
                        // Math.max(1, ...) avoids a zero-size image, since BufferedImage rejects
                        // non-positive dimensions.
                        BufferedImage img = new BufferedImage(
                            Math.max(1, icon.getIconWidth()),
                            Math.max(1, icon.getIconHeight()),
                            BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = img.createGraphics();
                        icon.paintIcon(null, g, 0, 0);
                        g.dispose();
                        app.iconImg = img;
                        iconCache.put(app.path, img);
                        // Saved to disk so the next start finds it in step 1 without asking the
                        // file system view again.
                        saveToDiskCache(app.path, img);
                        anyNew = true;
                    }
                } catch (Exception ignored) {}
            }
            if (anyNew && canvas != null && os != null) {
                canvas.buildLayout(shortcuts, os.getDisplay().getWidth(), os.getDisplay().getHeight());
            }
        });
    }

    private void scanDir(File dir, int depth) {
        // Recursion stops once depth goes negative; listFiles returns null for folders it can't
        // read, and those are skipped.
        if (depth < 0)
            return;
        File[] files = dir.listFiles();
        if (files == null)
            return;

        for (File f : files) {
            if (f.isDirectory()) {
                scanDir(f, depth - 1);
            } else {
                String nameLower = f.getName().toLowerCase();
                // Keeps .lnk files whose lowercase name contains neither "uninstall" nor
                // "desinstalar", so uninstaller shortcuts stay out of the grid.
                if (nameLower.endsWith(".lnk") && !nameLower.contains("uninstall")
                        && !nameLower.contains("desinstalar")) {
                    // Cuts at the last dot, so "Notepad.lnk" becomes "Notepad"; the dot is always
                    // present because the name ends in ".lnk".
                    String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
                    shortcuts.add(new WinApp(name, f.getAbsolutePath()));
                }
            }
        }
    }

    // ── Ações ──────────────────────────────────────────────────────────────────
    public void launchShortcut(WinApp app) {
        // Tries the desktop's default handler first. If that throws, Windows falls back to "cmd /c
        // start" with an empty window-title argument; other platforms, or a second failure, show
        // an error notification.
        try {
            java.awt.Desktop.getDesktop().open(new File(app.path));
        } catch (Exception e) {
            try {
                if (com.telrolin.core.engine.AuroraSandbox.isWindows()) {
                    Runtime.getRuntime().exec(new String[] { "cmd", "/c", "start", "", app.path });
                } else {
                    os.showNotification("Erro ao abrir programa");
                }
            } catch (Exception ex) {
                os.showNotification("Erro ao abrir programa");
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean isFullScreen() { return false; }
}
