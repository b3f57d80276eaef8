/*
 * Draws the drawer as a single widget: a grid of tiles, five per row, inside a scroll area, plus a
 * context menu and an optional password gate. WindowsDrawerApp calls buildLayout, also from a
 * background thread, to rebuild the tiles from its shortcut list; render and handleInput hold the
 * same lock, so neither sees a half-built layout. On the first render the stored password is read
 * once; if it is non-empty, render shows only the password field and handleInput feeds only that
 * field until the entered text matches. Arrow keys move the selection through the app and then
 * adjust the scroll offset.
 */
package com.telrolin.app.windowsdrawer;

import com.telrolin.app.launcher.LauncherApp;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.IconTile;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.ActionMenu;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class WindowsDrawerCanvas implements Widget {

    // ── constantes de grade ──────────────────────────────────────────────────
    private static final int COLS = 5;
    /**
     * Tile size in pixels; ITEM_H also sets each row's height and drives the scroll math in
     * scrollToSelected.
     */
    private static final int ITEM_W = 80;
    private static final int ITEM_H = 100;
    private VerticalArrangement root;

    private WindowsDrawerApp app;
    
    // Segurança
    private boolean isLocked = false;
    /**
     * Makes sure the password file is read only once, on the first render, where the Display
     * needed to centre the field is available.
     */
    private boolean checkedPassword = false;
    private String masterPassword = "";
    private TextField passwordField;
    private boolean passwordError = false;

    private VerticalScrollArrangement scrollArea;

    /**
     * Returns "" when the OS, the storage or the file is missing, or when reading or decryption
     * fails, which leaves the drawer unlocked; otherwise the trimmed UTF-8 file content is passed
     * to CryptoUtils.decrypt.
     */
    private String getMasterPassword() {
        if (app.getOS() == null || app.getOS().getStorage() == null) return "";
        if (!app.getOS().getStorage().exists("SYS.H/AppData/Security/senha.txt")) return "";
        try (java.io.InputStream is = app.getOS().getStorage().readFile("SYS.H/AppData/Security/senha.txt")) {
            if (is != null) {
                byte[] b = is.readAllBytes();
                return com.telrolin.core.system.CryptoUtils.decrypt(new String(b, java.nio.charset.StandardCharsets.UTF_8).trim());
            }
        } catch (Exception ignored) {}
        return "";
    }

    // tiles como buttons
    private final List<TileButton> tiles = new ArrayList<>();
    /**
     * Non-null while a menu is open; while it is set, it takes all mouse input and is drawn above
     * the grid.
     */
    private ActionMenu contextMenu = null;

    public WindowsDrawerCanvas(WindowsDrawerApp app) {
        this.app = app;
    }

    // ── botão de tile com altura total (width x height) ──────────────────────
    public static class TileButton implements Widget {
        public int Left, Top, Width, Height;
        public String Text;
        public BufferedImage Icon;
        public Runnable OnClick;
        public Runnable OnRightClick;

        private boolean hovered = false;
        private boolean wasPressed = false;
        private boolean wasRightPressed = false;

        public boolean selected = false;

        public TileButton(String text, BufferedImage icon, Runnable onClick, Runnable onRightClick) {
            this.Text = text;
            this.Icon = icon;
            this.OnClick = onClick;
            this.OnRightClick = onRightClick;
            this.Width = ITEM_W;
            this.Height = ITEM_H;
        }

        @Override
        public void render(Display d) {
            // A fresh IconTile is built every frame, so an icon set later by the background loader
            // shows up once the tiles are rebuilt. The placeholder letter and colour are passed
            // along with Icon, which may be null.
            IconTile tile = new IconTile(Left, Top, Width, Height, Text);
            tile.iconImage = Icon;
            tile.placeholderLetter = "W";
            tile.placeholderColor = new int[] { 0, 120, 215 };
            tile.render(d, hovered, selected);
        }

        @Override
        public void handleInput(Input in) {
            int mx = in.getMouseX();
            int my = in.getMouseY();
            // Half-open bounds: a tile at Left 0 with Width 80 covers x 0 to 79.
            hovered = mx >= Left && mx < Left + Width && my >= Top && my < Top + Height;

            boolean pressed = in.isMousePressed();
            // Requires the button to have been up on the previous frame, so holding it fires once;
            // clearBuffer keeps the same press from reaching other widgets.
            if (hovered && pressed && !wasPressed && OnClick != null) {
                OnClick.run();
                in.clearBuffer();
            }
            // Updated even when the pointer is outside, so pressing outside and dragging in does
            // not count as a new press.
            wasPressed = pressed;

            boolean rightPressed = in.isMouseRightClicked();
            if (hovered && rightPressed && !wasRightPressed && OnRightClick != null) {
                OnRightClick.run();
                in.consumeRightClick();
            }
            wasRightPressed = rightPressed;
        }
    }

    // ── construção do layout ─────────────────────────────────────────────────
    public synchronized void buildLayout(List<WindowsDrawerApp.WinApp> shortcuts, int W, int H) {
        tiles.clear();

        // Rows start below a 58-pixel band where Theme.drawWindowHeader draws the title.
        int HEADER_H = 58;

        // Root arrangements
        root = new VerticalArrangement(0, HEADER_H, W, H - HEADER_H);
        root.BackgroundColor = new int[] { 20, 20, 25 };

        // Scroll area para a lista
        scrollArea = new VerticalScrollArrangement();
        scrollArea.Height = 0; // preenche tudo
        scrollArea.Width = 0;

        HorizontalArrangement currentRow = null;
        int selectedIdx = app.getSelectedIndex();

        for (int i = 0; i < shortcuts.size(); i++) {
            // A new row starts every COLS items: with 12 shortcuts, rows begin at indexes 0, 5 and
            // 10, and the last row holds two tiles.
            if (i % COLS == 0) {
                currentRow = new HorizontalArrangement();
                currentRow.Height = ITEM_H;
                currentRow.Width = 0;
                currentRow.AlignHorizontal = 3;
                scrollArea.addComponent(currentRow, 0, ITEM_H);
            }

            WindowsDrawerApp.WinApp appItem = shortcuts.get(i);
            String name = appItem.name;
            // Long names are cut to eight characters plus "..": "Calculator Plus" becomes
            // "Calculat..", while a name of exactly 10 characters is kept whole.
            if (name.length() > 10)
                name = name.substring(0, 8) + "..";

            // Opens a menu at the current mouse position, shifted left or up so a 200x150 box
            // stays on the display; on an 800-pixel-wide display, a click at x 700 puts the menu
            // at x 600.
            Runnable openMenu = () -> {
                int mx = app.getOS().getInput().getMouseX();
                int my = app.getOS().getInput().getMouseY();
                int screenW = app.getOS().getDisplay().getWidth();
                int screenH = app.getOS().getDisplay().getHeight();
                int menuW = 200;
                int menuH = 150; // altura estimada máx
                if (mx + menuW > screenW) mx = screenW - menuW;
                if (my + menuH > screenH) my = screenH - menuH;
                contextMenu = new ActionMenu(mx, my, menuW);
                contextMenu.addItem("📂", "Abrir", Theme.TEXT_PRIMARY, () -> {
                    app.launchShortcut(appItem);
                    contextMenu = null;
                });
                contextMenu.addItem("🚀", "Fixar no Launchpad", Theme.TEXT_PRIMARY, () -> {
                    // Both pin actions add a new LauncherApp entry built from the full,
                    // untruncated name and the shortcut path and save the shortcuts; the dock
                    // action also sets isPinned and saves the pinned state.
                    LauncherApp.AppEntry entry = new LauncherApp.AppEntry(appItem.name, 30935, 23198, "pc", "PC_APP", appItem.path);
                    LauncherApp.APPS.add(entry);
                    LauncherApp.saveShortcuts(app.getOS());
                    app.getOS().showNotification("Fixado no Launchpad!");
                    contextMenu = null;
                });
                contextMenu.addItem("📌", "Fixar no Dock na tela inicial", Theme.TEXT_PRIMARY, () -> {
                    LauncherApp.AppEntry entry = new LauncherApp.AppEntry(appItem.name, 30935, 23198, "pc", "PC_APP", appItem.path);
                    entry.isPinned = true;
                    LauncherApp.APPS.add(entry);
                    LauncherApp.saveShortcuts(app.getOS());
                    LauncherApp.savePinnedState(app.getOS());
                    app.getOS().showNotification("Fixado no Dock!");
                    contextMenu = null;
                });
            };

            // A left click closes an open menu or else opens one; a right click opens it directly.
            TileButton tileBtn = new TileButton(
                name, 
                appItem.iconImg, 
                () -> {
                    if (contextMenu != null) {
                        contextMenu = null;
                    } else {
                        openMenu.run();
                    }
                }, 
                openMenu
            );
            // Tile index equals shortcut index, which syncSelection and scrollToSelected rely on.
            tileBtn.selected = (i == selectedIdx);
            tiles.add(tileBtn);
            if (currentRow != null) {
                currentRow.addComponent(tileBtn);
            }
        }

        // O HorizontalArrangements já foram adicionados ao scrollArea durante o loop

        root.addComponent(scrollArea, 0, 0);
    }

    // ── sincroniza seleção com app ────────────────────────────────────────────
    private void syncSelection() {
        // Recomputed every frame because the keyboard changes the index in the app without
        // rebuilding the tiles.
        int selectedIdx = app.getSelectedIndex();
        for (int i = 0; i < tiles.size(); i++) {
            tiles.get(i).selected = (i == selectedIdx);
        }
    }

    @Override
    public synchronized void render(Display d) {
        // Init Password
        if (!checkedPassword) {
            // Done here rather than in the constructor because the field is centred using the
            // Display size.
            checkedPassword = true;
            masterPassword = getMasterPassword();
            if (!masterPassword.isEmpty()) {
                isLocked = true;
                int pw = 250, ph = 36;
                passwordField = new TextField(d.getWidth() / 2 - pw / 2, d.getHeight() / 2 - ph / 2, pw, ph);
                passwordField.Hint = "Senha de Acesso";
                passwordField.masked = true;
                passwordField.focused = true;
                passwordField.onEnter = () -> {
                    // Uses Text when it is non-empty and value otherwise; a match unlocks, and
                    // anything else sets the error flag that shows the message below the field.
                    String t = passwordField.Text.isEmpty() ? passwordField.value : passwordField.Text;
                    if (t.equals(masterPassword)) {
                        isLocked = false;
                        passwordError = false;
                    } else {
                        passwordError = true;
                    }
                };
            }
        }

        // Background, dim overlay and header are drawn in every state, so the lock screen keeps
        // the window header.
        d.background(20, 20, 25);
        d.drawDimOverlay(80);
        Theme.drawWindowHeader(d, "Apps do PC", false);

        if (isLocked) {
            d.setFont("SansSerif", java.awt.Font.BOLD, 20);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2], 255);
            String title = "Acesso Restrito";
            d.print(title, d.getWidth() / 2 - d.getTextWidth(title) / 2, d.getHeight() / 2 - 45);

            if (passwordError) {
                d.setFont("SansSerif", java.awt.Font.PLAIN, 12);
                d.setColor(220, 50, 50, 255);
                String err = "Senha incorreta!";
                d.print(err, d.getWidth() / 2 - d.getTextWidth(err) / 2, d.getHeight() / 2 + 35);
            }

            if (passwordField != null) {
                // Atualiza coords em caso de resize
                passwordField.Left = d.getWidth() / 2 - passwordField.Width / 2;
                passwordField.Top = d.getHeight() / 2 - passwordField.Height / 2;
                passwordField.x = passwordField.Left;
                passwordField.y = passwordField.Top;
                passwordField.render(d);
            }
            // Returning here keeps the grid and the menu hidden while locked.
            return;
        }

        syncSelection();

        // tiles is empty when no shortcuts were found, or before the first buildLayout.
        if (tiles.isEmpty()) {
            renderEmptyState(d);
        } else {
            if (root != null) {
                root.render(d);
            }
        }

        // Drawn last so it sits over the grid.
        if (contextMenu != null) {
            contextMenu.render(d);
        }
    }

    /**
     * Builds three labels on every call, centred across the full width at fixed offsets from the
     * vertical midpoint.
     */
    private void renderEmptyState(Display d) {
        int W = d.getWidth();
        int H = d.getHeight();

        Label iconLbl = new Label(0, H / 2 - 70, W, "");
        iconLbl.iconName = "pc";
        iconLbl.fontName = "SansSerif";
        iconLbl.fontStyle = java.awt.Font.PLAIN;
        iconLbl.fontSize = 44;
        iconLbl.color = Theme.TEXT_MUTED;
        iconLbl.TextAlignment = 1;
        iconLbl.Height = 54;
        iconLbl.render(d);

        Label title = new Label(0, H / 2 - 8, W, "Nenhum app do PC encontrado");
        title.fontName = "SansSerif";
        title.fontStyle = java.awt.Font.BOLD;
        title.fontSize = 20;
        title.color = Theme.TEXT_PRIMARY;
        title.TextAlignment = 1;
        title.Height = 26;
        title.render(d);

        Label sub = new Label(0, H / 2 + 24, W, "Instale um programa no Windows para vê-lo aqui.");
        sub.fontName = "SansSerif";
        sub.fontStyle = java.awt.Font.PLAIN;
        sub.fontSize = 13;
        sub.color = Theme.TEXT_MUTED;
        sub.TextAlignment = 1;
        sub.Height = 18;
        sub.render(d);
    }

    @Override
    public synchronized void handleInput(Input in) {
        // ESC para fechar
        if (in.consumeKey(java.awt.event.KeyEvent.VK_ESCAPE)) {
            app.getOS().exitCurrentApplication();
            return;
        }

        // While locked, only the password field receives input.
        if (isLocked) {
            if (passwordField != null) passwordField.handleInput(in);
            return;
        }

        if (contextMenu != null) {
            if (in.isMousePressed() || in.isMouseRightClicked()) {
                int mx = in.getMouseX();
                int my = in.getMouseY();
                // The menu's height is its item count times itemHeight. A press outside that
                // rectangle closes the menu and consumes the click, so the tile beneath does not
                // react; a press inside goes to the menu.
                if (mx < contextMenu.x || mx > contextMenu.x + contextMenu.w
                        || my < contextMenu.y || my > contextMenu.y + (contextMenu.items.size() * contextMenu.itemHeight)) {
                    contextMenu = null;
                    if (in.isMousePressed()) in.clearBuffer();
                    if (in.isMouseRightClicked()) in.consumeRightClick();
                    return;
                }
            }
            contextMenu.handleInput(in);
            return;
        }

        if (in.consumeKey(java.awt.event.KeyEvent.VK_ESCAPE)) {
            app.getOS().exitCurrentApplication();
            return;
        }

        // Each key is consumed and handled on its own, and only one action runs per call.
        if (in.consumeKey(java.awt.event.KeyEvent.VK_ENTER)) {
            app.launchSelected();
            return;
        }
        if (in.consumeKey(java.awt.event.KeyEvent.VK_LEFT)) {
            app.moveSelection(-1);
            scrollToSelected();
            return;
        }
        if (in.consumeKey(java.awt.event.KeyEvent.VK_RIGHT)) {
            app.moveSelection(1);
            scrollToSelected();
            return;
        }
        if (in.consumeKey(java.awt.event.KeyEvent.VK_UP)) {
            // Up and down move by a whole row, and moveSelection clamps at the edges: with 12
            // items, Down from index 8 gives 13, clamped to 11.
            app.moveSelection(-COLS);
            scrollToSelected();
            return;
        }
        if (in.consumeKey(java.awt.event.KeyEvent.VK_DOWN)) {
            app.moveSelection(COLS);
            scrollToSelected();
            return;
        }
        if (in.consumeKey(java.awt.event.KeyEvent.VK_TAB)) {
            app.moveSelection(1);
            scrollToSelected();
            return;
        }

        // Reached only when no key was handled, so mouse input then goes to the rows and tiles.
        if (root != null) {
            root.handleInput(in);
        }
    }

    /**
     * Scrolls by the least amount needed, with row = index / COLS. Index 12 is row 2, spanning 200
     * to 300; with a 250-pixel view at scrollY 0, the offset becomes 50. Returns early when the
     * scroll area has no positive height.
     */
    private void scrollToSelected() {
        if (scrollArea == null)
            return;
        int idx = app.getSelectedIndex();
        int row = idx / COLS;
        int itemTop = row * ITEM_H;
        int itemBottom = itemTop + ITEM_H;

        int viewH = scrollArea.Height;
        if (viewH <= 0)
            return;

        if (itemTop < scrollArea.scrollY) {
            scrollArea.scrollY = itemTop;
        } else if (itemBottom > scrollArea.scrollY + viewH) {
            scrollArea.scrollY = itemBottom - viewH;
        }
    }
}
