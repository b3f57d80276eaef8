/*
 * Modal browser over OperatingSystem storage paths rooted at the token USUARIO. The constructor
 * builds the modal and footer buttons, checks the start path and calls loadEntries, which fills
 * displayEntries with an up entry, sorted folders and, in file mode, sorted files. render rebuilds
 * the whole widget tree on every call, reusing the list area until navigation through goUp or
 * enterFolder reloads entries and clears it. handleInput forwards to the tree from the latest
 * render, so nothing is clickable before the first render.
 */
package com.telrolin.app.taskmgr;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Modal file/folder picker over the operating system's storage.
 *
 * The mode is given at construction:
 * <ul>
 *   <li>"Pasta"   — only folders are listed, "Selecionar esta pasta" button visible</li>
 *   <li>"Arquivo" — folders and files are listed, a file is chosen by clicking it</li>
 * </ul>
 *
 * The dialog is a pure widget: it does not own callbacks. The host wires
 * {@link #onSelect} / {@link #onCancel} after construction.
 */
public class FilePickerDialog implements Widget {

    public final Modal modal;
    public final Button cancelButton;
    public final Button selectFolderButton;

    private final OperatingSystem os;
    private final String mode;
    private String currentPath;
    private List<String> displayEntries = new ArrayList<>();

    public Runnable onCancel;
    public Consumer<String> onSelect;

    /**
     * tree is rebuilt on each render; listArea is kept across renders and set to null whenever
     * entries change, so its rows are built once per folder.
     */
    private AbsoluteArrangement tree;
    private VerticalScrollArrangement listArea;

    public FilePickerDialog(OperatingSystem os, int screenW, int screenH, String mode, String startPath) {
        this.os = os;
        this.mode = mode;
        // Null or blank start paths fall back to USUARIO; others are trimmed.
        this.currentPath = (startPath == null || startPath.trim().isEmpty()) ? "USUARIO" : startPath.trim();

        this.modal = new Modal(screenW, screenH, 480, 420,
                "Pasta".equals(mode) ? "Escolher Pasta" : "Escolher Arquivo");

        // Footer buttons (dialog-local, positioned in pixels for absolute render)
        int btnW = 140, btnH = 32;
        int btnY = modal.y + modal.h - btnH - 14;

        cancelButton = new Button();
        cancelButton.Left = modal.x + 16;
        cancelButton.Top = btnY;
        cancelButton.Width = btnW;
        cancelButton.Height = btnH;
        cancelButton.Text = "Cancelar";
        cancelButton.BackgroundColor = Theme.BG_SURFACE;
        cancelButton.TextColor = Theme.TEXT_PRIMARY;
        cancelButton.onClick = () -> { if (onCancel != null) onCancel.run(); };

        selectFolderButton = new Button();
        // Select button spans two button widths plus a 12 pixel gap, right-aligned 16 pixels in;
        // for a 480-wide modal that is 292 wide from x + 172, leaving 16 pixels after the cancel
        // button.
        selectFolderButton.Left = modal.x + modal.w - 16 - btnW * 2 - 12;
        selectFolderButton.Top = btnY;
        selectFolderButton.Width = btnW * 2 + 12;
        selectFolderButton.Height = btnH;
        selectFolderButton.Text = "Selecionar esta pasta";
        selectFolderButton.BackgroundColor = Theme.PRIMARY;
        selectFolderButton.TextColor = Theme.TEXT_PRIMARY;
        selectFolderButton.onClick = () -> { if (onSelect != null) onSelect.accept(currentPath); };

        // Validate start path
        if (!"USUARIO".equals(currentPath)) {
            try {
                if (!os.getStorage().isDirectory(currentPath)) currentPath = "USUARIO";
            } catch (Exception e) {
                currentPath = "USUARIO";
            }
        }
        loadEntries();
    }

    // ── Data ─────────────────────────────────────────────────────────────────

    private void loadEntries() {
        // A new list and a null listArea make the next render build fresh rows.
        displayEntries = new ArrayList<>();
        listArea = null;
        List<String> children;
        try { children = os.getStorage().listDirectory(currentPath); } catch (Exception e) { children = null; }
        if (children == null) children = new ArrayList<>();

        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (String c : children) {
            boolean isDir;
            // Each child is classified by a storage call on the joined path; a failed check counts
            // it as a file.
            try { isDir = os.getStorage().isDirectory(currentPath + "/" + c); } catch (Exception e) { isDir = false; }
            if (isDir) dirs.add(c); else files.add(c);
        }
        dirs.sort(String.CASE_INSENSITIVE_ORDER);
        files.sort(String.CASE_INSENSITIVE_ORDER);

        // The up entry is left out only at USUARIO, the top of the browsable tree.
        if (!"USUARIO".equals(currentPath)) displayEntries.add("..");
        displayEntries.addAll(dirs);
        // Files are listed only in Arquivo mode; any other mode string shows folders only.
        if ("Arquivo".equals(mode)) displayEntries.addAll(files);
    }

    private void goUp() {
        int slash = currentPath.lastIndexOf('/');
        // Drops the last path segment: USUARIO/Docs/Work becomes USUARIO/Docs, and USUARIO/Docs
        // becomes USUARIO. A path with no slash or only a leading slash also goes to USUARIO.
        currentPath = (slash > 0) ? currentPath.substring(0, slash) : "USUARIO";
        loadEntries();
    }

    private void enterFolder(String name) {
        currentPath = currentPath + "/" + name;
        loadEntries();
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    @Override
    public void render(Display g) {
        tree = new AbsoluteArrangement(0, 0, g.getWidth(), g.getHeight());
        tree.addComponent(modal);

        // Breadcrumb
        String mapped = currentPath.equals("USUARIO")
            ? "Meus Arquivos"
            : currentPath.replaceFirst("^USUARIO/?", "Meus Arquivos/");
        String pathLabel = "📂 " + mapped;
        // Long labels keep their tail: over 46 chars, the last 43 are kept behind three dots,
        // giving exactly 46.
        if (pathLabel.length() > 46) pathLabel = "..." + pathLabel.substring(pathLabel.length() - 43);
        Label breadcrumb = new Label(modal.x + 16, modal.y + 38, modal.w - 32, pathLabel);
        breadcrumb.color = new int[]{180, 180, 185};
        breadcrumb.fontSize = 10;
        tree.addComponent(breadcrumb);

        // Scrollable list area
        if (listArea == null) {
        listArea = new VerticalScrollArrangement();
        listArea.Left = modal.x + 16;
        listArea.Top = modal.y + 56;
        listArea.Width = modal.w - 32;
        listArea.Height = modal.h - 56 - 74;
        listArea.Gap = 2;

        if (displayEntries.isEmpty()) {
            Label empty = new Label(0, 0, 0, "Pasta vazia.");
            empty.color = new int[]{100, 100, 110};
            empty.fontSize = 10;
            listArea.addComponent(empty, 0, 24);
        } else {
            for (String entry : displayEntries) {
                boolean isUp = "..".equals(entry);
                boolean isDir = !isUp && isDirectorySafe(currentPath + "/" + entry);

                Button row = new Button();
                row.Height = 22;
                row.TextAlignment = 0;
                row.BackgroundColor = Theme.BG_SURFACE;
                row.TextColor = new int[]{200, 200, 205};
                row.FontSize = 10;

                if (isUp) {
                    row.Text = "⬆ .. (voltar)";
                    row.onClick = this::goUp;
                } else if (isDir) {
                    // Names over 44 chars keep the first 41 plus three dots, so a shown label is
                    // at most 44 chars.
                    String label = entry.length() > 44 ? entry.substring(0, 41) + "..." : entry;
                    row.Text = "📁 " + label;
                    row.onClick = () -> enterFolder(entry);
                } else {
                    String label = entry.length() > 44 ? entry.substring(0, 41) + "..." : entry;
                    row.Text = "📄 " + label;
                    // A file row reports its full, untruncated path to onSelect; with no onSelect
                    // set the click does nothing.
                    row.onClick = () -> { if (onSelect != null) onSelect.accept(currentPath + "/" + entry); };
                }
                listArea.addComponent(row, 0, 22);
            }
        }
        }
        tree.addComponent(listArea);

        // Hint above footer buttons
        Label hint = new Label(modal.x, modal.y + modal.h - 52, modal.w,
            "Pasta".equals(mode)
                ? "Clique numa pasta para entrar, ou escolha \"Selecionar esta pasta\""
                : "Clique num arquivo para escolher, ou numa pasta para entrar");
        hint.color = new int[]{100, 100, 110};
        hint.fontSize = 9;
        hint.TextAlignment = 1;
        tree.addComponent(hint);

        // Footer buttons (absolute coords)
        tree.addComponent(cancelButton);
        // Folder selection is offered only in Pasta mode; cancel shows in every mode.
        if ("Pasta".equals(mode)) {
            tree.addComponent(selectFolderButton);
        }

        tree.render(g);
    }

    private boolean isDirectorySafe(String path) {
        try { return os.getStorage().isDirectory(path); } catch (Exception e) { return false; }
    }

    @Override
    public void handleInput(Input in) {
        // Input is dropped until render has built a tree, and otherwise goes to the tree from the
        // most recent render.
        if (tree != null) tree.handleInput(in);
    }
}
