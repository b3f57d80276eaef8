/*
 * Browses storage folders under USUARIO in a scrolling list of button rows, folders first and then
 * files, each group sorted case-insensitively. A canvas calls renderAll and updateAll each frame.
 * Search and the import dialog run on their own threads and only set volatile fields, which
 * updateAll picks up and acts on. The static open method chooses an app by file extension. Import
 * copies a host file into the folder of the app listed just below Files among the running apps.
 */
package com.telrolin.app.filemanager;

import com.telrolin.app.encyclopedia.EncyclopediaApp;
import com.telrolin.app.gallery.GalleryApp;
import com.telrolin.app.ide.IDEApp;
import com.telrolin.app.markdown.MarkdownApp;
import com.telrolin.app.music.MusicApp;
import com.telrolin.app.notepad.NotepadApp;
import com.telrolin.app.video.VideoApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.api.Storage;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.SearchBar;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Arquivos: navega pelas pastas do usuário (USUARIO), abre cada arquivo com o
 * aplicativo do seu tipo, busca por nome e conteúdo com o {@link SearchEngine}
 * e importa arquivos do computador para a pasta do aplicativo que pediu.
 */
public class FileManagerApp implements Application {

    /**
     * Every path the app handles is a storage-relative string that starts with this prefix.
     */
    private static final String ROOT = "USUARIO";
    private static final String DEFAULT_IMPORT = "USUARIO/Downloads";

    /** Pasta onde cada aplicativo procura os seus arquivos (destino de "Importar"). */
    private static final Map<String, String> APP_FOLDERS = Map.of(
            NotepadApp.class.getSimpleName(),  "USUARIO/Documents/AuroraNotes",
            MarkdownApp.class.getSimpleName(), "USUARIO/Markdown",
            GalleryApp.class.getSimpleName(),  "USUARIO/Imagem",
            MusicApp.class.getSimpleName(),    "USUARIO/Musica",
            VideoApp.class.getSimpleName(),    "USUARIO/Videos");

    private OperatingSystem os;
    private Screen screen;
    private String currentPath;
    private String query = null;           // busca exibida, ou null ao navegar
    private volatile boolean searching = false;
    private volatile Map<String, String> found = null;   // resultados prontos (thread de busca)
    private volatile String imported = null;             // arquivo recém-importado (thread do diálogo)
    /**
     * Only the entry count is kept, so the once-a-second check in updateAll notices additions and
     * deletions but not renames.
     */
    private int shownCount;
    private long lastCheck;

    final SearchBar searchBar = new SearchBar(0, 0, 0, 0);
    final VerticalScrollArrangement list = new VerticalScrollArrangement();

    public FileManagerApp() { this(ROOT); }

    public FileManagerApp(String folder) {
        // init falls back to ROOT again if the folder is not a directory, a check that needs the
        // storage available there.
        currentPath = (folder == null || folder.isBlank()) ? ROOT : folder;
    }

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight();
        if (!os.getStorage().isDirectory(currentPath)) currentPath = ROOT;
        searchBar.placeholder = "Buscar nome ou conteúdo";
        searchBar.Left = W - 180; searchBar.Top = 60; searchBar.Width = 170; searchBar.Height = 24;
        searchBar.arc = 12;
        list.Left = 10; list.Top = 90; list.Width = W - 20; list.Height = H - 96;
        list.Gap = 2;

        screen = new Screen();
        screen.Title = "Arquivos";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = W;
        screen.Height = H;
        FileManagerCanvas canvas = new FileManagerCanvas(W, H);
        canvas.onRender = this::renderAll;
        canvas.onUpdate = this::updateAll;
        screen.addComponent(canvas, 0, 0);
        showFolder(currentPath);
    }

    @Override public Screen getScreen() { return screen; }
    @Override public void onDestroy() {}

    // ── Abrir por tipo (também atende OperatingSystem.openFileOrPrompt) ──────

    /** Abre o caminho com o aplicativo do seu tipo; pasta abre em Arquivos; outro tipo avisa o usuário. */
    public static void open(OperatingSystem os, String path) {
        Storage st = os.getStorage();
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Without a '.', lastIndexOf gives -1 and the whole name becomes the extension; "song.MP3"
        // gives "mp3".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // Checked first, so a folder whose name ends in ".png" still opens in Files.
        if (st.isDirectory(path)) {
            os.launchApplication(new FileManagerApp(path));
        } else if (!st.exists(path)) {
            os.showAlert("Arquivos", "O arquivo \"" + name + "\" não foi encontrado.");
        } else if (ext.matches("png|jpe?g|gif|bmp")) {
            GalleryApp app = new GalleryApp();
            // The app is launched before the direct open call, and the path passed is rewritten
            // through inAppFolder.
            os.launchApplication(app);
            app.openImageDirectly(inAppFolder(st, path, GalleryApp.class));
        } else if (ext.matches("mp4|avi|mov|flv|mkv|webm")) {
            VideoApp app = new VideoApp();
            os.launchApplication(app);
            app.playVideoDirectly(inAppFolder(st, path, VideoApp.class));
        } else if (ext.matches("mp3|wav")) {
            MusicApp app = new MusicApp();
            os.launchApplication(app);
            app.playFileDirectly(inAppFolder(st, path, MusicApp.class));
        } else if (ext.matches("txt|csv|log")) {
            os.launchApplication(new NotepadApp(path));
        } else if (ext.equals("md")) {
            os.launchApplication(new MarkdownApp(path));
        } else if (ext.matches("[ch]")) {
            IDEApp app = new IDEApp();
            os.launchApplication(app);
            app.openFile(path);
        } else if (ext.matches("html?")) {
            os.launchApplication(EncyclopediaApp.fromHtmlFile(st.resolveAbsolutePath(path)));
        } else {
            os.showAlert("Arquivos", "Nenhum aplicativo do Aurora abre \"" + name + "\".");
        }
    }

    /** O mesmo arquivo escrito como o aplicativo o lista (USUARIO/Imagem e USUARIO/Pictures são a mesma pasta). */
    private static String inAppFolder(Storage st, String path, Class<?> app) {
        // For example "USUARIO/Pictures/a.png" with GalleryApp becomes "USUARIO/Imagem/a.png" when
        // both resolve to the same absolute path; otherwise the path is returned unchanged.
        String own = APP_FOLDERS.get(app.getSimpleName()) + path.substring(path.lastIndexOf('/'));
        return st.resolveAbsolutePath(own).equals(st.resolveAbsolutePath(path)) ? own : path;
    }

    // ── Importar do computador ───────────────────────────────────────────────

    /** Escolhe um arquivo no computador e o copia para a pasta do aplicativo que pediu. */
    public void openImportDialog() {
        // Shows the destination folder before the dialog, so the user sees where the file will go.
        showFolder(importFolder());
        // FileDialog blocks until closed, so it gets its own thread; the result goes back through
        // the volatile imported field.
        new Thread(() -> {
            java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Importar para o Aurora", java.awt.FileDialog.LOAD);
            fd.setVisible(true);
            // getFile is null when the dialog is cancelled, and nothing is copied.
            if (fd.getFile() != null) importFile(new File(fd.getDirectory(), fd.getFile()));
        }, "Importar").start();
    }

    /** O aplicativo logo abaixo de Arquivos na pilha: quem chamou "Importar". */
    private String asker() {
        List<String> running = os.getRunningApps();
        // When Files is the only running app this returns an empty string, so importFolder uses
        // DEFAULT_IMPORT.
        return running.size() > 1 ? running.get(1) : "";
    }

    private String importFolder() { return APP_FOLDERS.getOrDefault(asker(), DEFAULT_IMPORT); }

    void importFile(File host) {
        String dest = importFolder() + "/" + host.getName();
        // Opened with append false, so a file of the same name in the destination is overwritten.
        try (OutputStream out = os.getStorage().writeFile(dest, false)) {
            Files.copy(host.toPath(), out);
            // Set only after the copy succeeds, and updateAll acts on it on the next frame.
            imported = dest;
        } catch (Exception e) {
            os.showNotification("Erro ao importar o arquivo.");
        }
    }

    // ── Navegação e busca ────────────────────────────────────────────────────

    private void showFolder(String path) {
        currentPath = path;
        query = null;
        list.clearComponents();
        list.scrollY = 0;
        if (!ROOT.equals(path)) {
            int slash = path.lastIndexOf('/');
            // The parent is everything before the last slash, so "USUARIO/Musica/Rock" goes back
            // to "USUARIO/Musica".
            list.addComponent(row(".. (voltar)", "prev", () -> showFolder(slash > 0 ? path.substring(0, slash) : ROOT)), 0, 24);
        }
        List<String> dirs = new ArrayList<>(), files = new ArrayList<>(), names = os.getStorage().listDirectory(path);
        shownCount = names.size();
        for (String c : names) {
            (os.getStorage().isDirectory(path + "/" + c) ? dirs : files).add(c);
        }
        dirs.sort(String.CASE_INSENSITIVE_ORDER);
        files.sort(String.CASE_INSENSITIVE_ORDER);
        for (String d : dirs) list.addComponent(row(d, "folder", () -> showFolder(path + "/" + d)), 0, 24);
        for (String f : files) list.addComponent(row(f, "file", () -> os.openFileOrPrompt(path + "/" + f)), 0, 24);
    }

    private void search(String q) {
        // Blank queries and new searches while one is running are ignored.
        if (q.isBlank() || searching) return;
        query = q.trim();
        searching = true;
        list.clearComponents();
        Path root = Paths.get(os.getStorage().getRoot());
        new Thread(() -> {
            Map<String, String> hits = new LinkedHashMap<>();
            for (SearchEngine.SearchResult r : new SearchEngine(root.toFile(), 4).search(query, false)) {
                // Host paths are made relative to the storage root and prefixed with ROOT, with
                // backslashes turned into '/', so they match the storage path form.
                String path = ROOT + "/" + root.relativize(Paths.get(r.path)).toString().replace('\\', '/');
                // A path found more than once gets the type "NAME"; the LinkedHashMap keeps the
                // order in which paths were first found.
                hits.merge(path, r.type, (a, b) -> "NAME");
            }
            // Published only once the whole search has finished, so updateAll never sees partial
            // results.
            found = hits;
        }, "Busca").start();
    }

    private void showResults(Map<String, String> hits) {
        list.clearComponents();
        list.scrollY = 0;
        for (Map.Entry<String, String> hit : hits.entrySet()) {
            String path = hit.getKey();
            boolean dir = os.getStorage().isDirectory(path);
            // Strips "USUARIO/" and marks hits of type CONTENT.
            String text = path.substring(ROOT.length() + 1) + ("CONTENT".equals(hit.getValue()) ? "  (no conteúdo)" : "");
            list.addComponent(row(text, dir ? "folder" : "file",
                    () -> { if (dir) showFolder(path); else os.openFileOrPrompt(path); }), 0, 24);
        }
    }

    private Button row(String text, String icon, Runnable onClick) {
        Button b = new Button();
        b.Text = text;
        b.iconName = icon;
        b.TextAlignment = 0;
        b.FontSize = 11;
        b.BackgroundColor = Theme.BG_SURFACE;
        b.TextColor = Theme.TEXT_SECONDARY;
        b.onClick = onClick;
        return b;
    }

    // ── Canvas ───────────────────────────────────────────────────────────────

    private void renderAll(Display d) {
        Theme.drawWindowHeader(d, "Arquivos", false);
        String title;
        if (query == null) {
            // "USUARIO/Musica" is shown as "Meus Arquivos/Musica".
            title = ROOT.equals(currentPath) ? "Meus Arquivos" : currentPath.replaceFirst("^USUARIO/?", "Meus Arquivos/");
            if (shownCount == 0) title += "  (pasta vazia)";
        } else {
            title = searching ? "Buscando \"" + query + "\"..."
                    : list.children.size() + " resultado(s) para \"" + query + "\"  (Esc volta)";
        }
        // Rebuilt every frame, with its width stopping short of the search bar.
        Label crumb = new Label(12, 62, searchBar.Left - 20, title);
        crumb.Height = 22;
        crumb.fontSize = 11;
        crumb.color = Theme.TEXT_MUTED;
        crumb.render(d);
        searchBar.render(d);
        list.render(d);
    }

    private void updateAll(Input in) {
        // Reads the volatile field once, so the same value is both cleared and used.
        String justImported = imported;
        if (justImported != null) {
            imported = null;
            in.clearBuffer();   // o diálogo do computador ficou com a soltura do clique
            // Computed before the exits below change the running-app list.
            boolean fromApp = APP_FOLDERS.containsKey(asker());
            os.showNotification("Arquivo importado: " + justImported.substring(justImported.lastIndexOf('/') + 1));
            os.exitCurrentApplication();              // Arquivos sai...
            if (fromApp) os.exitCurrentApplication(); // ...e o app que pediu reabre já com o arquivo
            os.openFileOrPrompt(justImported);
            return;
        }
        Map<String, String> hits = found;
        // found and searching are reset here, on the frame thread, after the search thread has set
        // found.
        if (hits != null) { found = null; searching = false; showResults(hits); }
        long now = System.currentTimeMillis();
        // Polls the folder at most once a second, and only while browsing.
        if (query == null && now - lastCheck > 1000) {   // outro app pode ter criado ou apagado arquivos
            lastCheck = now;
            if (os.getStorage().listDirectory(currentPath).size() != shownCount) showFolder(currentPath);
        }

        // Enter is consumed before searchBar.handleInput, so the bar itself does not also receive
        // it.
        if (searchBar.focused && in.consumeKey(KeyEvent.VK_ENTER)) search(searchBar.value);
        // Esc is ignored while a search is running; afterwards it returns to the folder shown
        // before the search.
        if (query != null && !searching && in.consumeKey(KeyEvent.VK_ESCAPE)) showFolder(currentPath);
        searchBar.handleInput(in);
        list.handleInput(in);
    }
}
