/*
 * Runs the home screen: a desktop with clock, date, an AI prompt bar and a dock, and a drawer that
 * shows the shortcuts in a searchable, scrollable six-column grid. init fills the static APPS list
 * from the built-in defaults plus saved shortcuts, applies the saved pins, builds the dock and
 * creates the screen, so it must run before any input or render call. Each input pass goes through
 * legacyHandleInput into updateLauncher, which sends keys, characters, scroll and clicks to the
 * desktop or drawer handler according to state and raises needsRedraw. renderLauncher then draws
 * the current state under a fading black veil. Launches go through launchSelected, which counts
 * use, reorders APPS by use and dispatches on the entry type, while text typed on the desktop
 * either matches shortcuts or goes to an AI service on a background task that may route it to
 * another app.
 */
package com.telrolin.app.launcher;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.core.LayoutApp;
import com.telrolin.ui.widget.navigation.DockWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// ══════════════════════════════════════════════════════
// LAUNCHER APP — tela inicial + launchpad
// ══════════════════════════════════════════════════════
public class LauncherApp implements com.telrolin.core.api.Application {

    /**
     * Shared by every instance and by the static save methods; launchSelected re-sorts it by
     * usage, so positions in the dock's unpinned group and in the drawer grid move as apps are
     * used, and any index taken from it is only valid until the next launch.
     */
    public static List<AppEntry> APPS = new ArrayList<>();

    /**
     * Template entries that loadShortcuts copies into APPS on every init, so pin flags and usage
     * counts set on APPS never touch these objects. The names are the keys used everywhere else:
     * createApp maps them to applications, pinned.txt stores them, and saveShortcuts skips any
     * APPS entry whose name equals one of these.
     */
    private static final AppEntry[] DEFAULT_APPS = {
        new AppEntry("Bloco de Notas", 0x00FF6B6B, 0x00FF8E53, "notes", "APP", ""),
        new AppEntry("Markdown",       0x005F27CD, 0x00341F97, "notes", "APP", ""),
        new AppEntry("Cadastros",      0x0055EFC4, 0x0000B894, "registry", "APP", ""),
        new AppEntry("Calculadora",    0x004ECDC4, 0x0044A08D, "calculator", "APP", ""),
        new AppEntry("Clima",          0x003498DB, 0x002980B9, "weather", "APP", ""),
        new AppEntry("Finanças",       0x0027AE60, 0x002ECC71, "finance", "APP", ""),
        new AppEntry("Galeria",        0x00A8E063, 0x0056AB2F, "gallery", "APP", ""),
        new AppEntry("Sync",           0x008E44AD, 0x009B59B6, "sync", "APP", ""),
        new AppEntry("Vídeos",         0x009B59B6, 0x008E44AD, "video", "APP", ""),
        new AppEntry("Ajustes",        0x006C5CE7, 0x008360C3, "settings", "APP", ""),
        new AppEntry("Relógios",       0x00FDDB92, 0x00D1913C, "clock", "APP", ""),
        new AppEntry("Arquivos",       0x0074B9FF, 0x000984E3, "folder", "APP", ""),
        new AppEntry("Música",         0x00FD79A8, 0x00E84393, "music", "APP", ""),
        new AppEntry("Hardware",       0x0055EFC4, 0x0000B894, "hardware", "APP", ""),
        new AppEntry("Jogos",          0x00FDCB6E, 0x00E17055, "games", "APP", ""),
        new AppEntry("Atividades",     0x00B2BEC3, 0x00636E72, "activities", "APP", ""),
        new AppEntry("IDE C",          0x00A29BFE, 0x006C5CE7, "ide", "APP", ""),
        new AppEntry("Agentes",        0x008854D0, 0x003867D6, "agent", "APP", ""),
        new AppEntry("Outros",         0x0081ECEC, 0x0000CEC9, "others", "APP", ""),
        new AppEntry("Terminal",       0x0034495E, 0x002C3E50, "terminal", "APP", ""),
        new AppEntry("Paint",          0x00FF5E62, 0x00FF9966, "paint", "APP", ""),
        new AppEntry("Calendário",     0x00FF9966, 0x00FF5E62, "calendar", "APP", ""),
        new AppEntry("Ajuda",          0x001AD1D1, 0x000083B0, "help", "APP", ""),
        new AppEntry("Notícias",       0x00FF4B2B, 0x00FF416C, "news", "APP", ""),
        new AppEntry("Apps do PC",     0x000078D7, 0x00005A9E, "pc", "APP", ""),
        new AppEntry("Tarefas",        0x004B6584, 0x003867D6, "tasks", "APP", ""),
        new AppEntry("Enciclopédia",   0x00F39C12, 0x00D35400, "encyclopedia", "APP", ""),
        new AppEntry("Imagens IA",     0x00FF6B6B, 0x00FF8E53, "gallery", "APP", ""),
        new AppEntry("Config IA",      0x0010A881, 0x000A795C, "settings", "APP", ""),
        new AppEntry("Atalhos",        0x007F8C8D, 0x0095A5A6, "add", "APP", ""),
        new AppEntry("Eu Sou",         0x003498DB, 0x002980B9, "eusou", "APP", ""),
        new AppEntry("Jornal",         0x002C3E50, 0x0034495E, "journal", "APP", "")
    };

    // ── Cores ──
    private static final int[] BG_TOP     = {25, 25, 28};
    /**
     * Drawer background gradient stops as RGB triples; renderDrawer darkens the red and green of
     * BG_TOP by 5 and raises its blue by 5 before use.
     */
    private static final int[] BG_BOT     = {35, 35, 40};
    private static final int[] ACCENT     = {10, 132, 255};    // #0A84FF
    private static final int[] TEXT       = {255, 255, 255};
    private static final int[] MUTED      = {142, 142, 147};

    // ── Layout Desktop ──
    private enum State { DESKTOP, DRAWER }
    /**
     * Selects which input handler and which renderer run; openDrawer switches to DRAWER, and
     * Escape or the back button in the drawer switches back to DESKTOP.
     */
    private State state = State.DESKTOP;
    /**
     * The prompt bar is a 400 by 38 rectangle centred horizontally at y 175; handleDesktopInput
     * hit-tests the same rectangle that drawAIComposer draws, e.g. on a 1024-wide display it spans
     * x 312 to 711 and y 175 to 212.
     */
    private static final int AI_COMPOSER_W = 400;
    private static final int AI_COMPOSER_H = 38;
    private static final int AI_COMPOSER_Y = 175;

    // ── Layout Drawer ──
    private static final int DRAWER_SEARCH_Y = 32;
    /**
     * Drawer geometry: the search bar sits at y 32 with height 46, and each grid row is 86 pixels
     * tall; the grid starts at 32 + 46 plus the lateral margin computed from the display width.
     */
    private static final int DRAWER_SEARCH_H = 46;
    private static final int DRAWER_CELL_H = 86;

    // ── Selecionado ──
    private int selectedIndex = 0;
    /**
     * Columns of the drawer grid; it also sets the step of Up and Down in the drawer and the row
     * of each index as index / COLS.
     */
    private static final int COLS = 6;
    private static final int ROWS = 3;

    /**
     * Last pointer position seen by either hover method; hover selection changes only when the
     * pointer actually moves, so a resting pointer does not undo keyboard selection, and the
     * initial -1 makes the first real position count as a move.
     */
    private int lastMouseX = -1, lastMouseY = -1;

    // ── IA Composer ──
    private boolean aiMode = false;
    /**
     * Text typed into the prompt bar, capped at 100 characters by handleDesktopInput; when
     * non-empty it also drives the app search shown under the bar.
     */
    private String aiInput = "";
    /**
     * Caret visibility flips every 500 ms in updateLauncher, only while the desktop is in AI mode.
     */
    private boolean aiCaretVisible = true;
    private long lastAiCaretToggle = 0;
    /**
     * Text shown in the response bubble; sendChatToAI fills it and updateLauncher empties it 10
     * seconds after aiResponseTime.
     */
    private String aiResponse = "";
    private boolean aiLoading = false;
    /**
     * Set when the AI answer asked for a dialog and was not routed; drawAIComposer then adds a
     * hint line under the bubble.
     */
    private boolean aiLongResponseAvailable = false;
    private boolean aiResponseActive = false;
    private long aiResponseTime = 0;
    /**
     * Toggled by Tab while composing; sendChatToAI copies it at request time, and it changes the
     * border, caret, placeholder and loading colour.
     */
    private boolean aiAnonymous = false;

    /**
     * Main dock; its items are rebuilt by syncDock from getDockApps, so item 0 is always the
     * Launchpad entry and dock indices line up with that list.
     */
    private final com.telrolin.ui.widget.navigation.DockWidget dock = new com.telrolin.ui.widget.navigation.DockWidget();
    private String drawerSearchQuery = "";
    private int drawerScrollY = 0;
    /**
     * Dock of apps matching aiInput; its items are rebuilt on every render by drawAIComposer, and
     * the instance block hides its tooltips.
     */
    private final com.telrolin.ui.widget.navigation.DockWidget searchDock = new com.telrolin.ui.widget.navigation.DockWidget();
    {
        searchDock.showTooltip = false;
    }
    /**
     * Filled by drawAIComposer during rendering, in the same order as searchDock items, so input
     * handlers act on the matches of the last drawn frame.
     */
    private List<AppEntry> currentSearchApps = new ArrayList<>();

    private OperatingSystem os;
    /**
     * Built once by buildScreen with a single full-size canvas.
     */
    private com.telrolin.ui.widget.core.Screen screen;

    /**
     * Builds a fresh list for the dock: a synthetic Launchpad entry first, then pinned entries,
     * then unpinned ones, each group in APPS order. E.g. APPS [A, B pinned, C] gives [Launchpad,
     * B, A, C]. togglePin and triggerDockAction rebuild this same list to turn a dock index back
     * into an entry, so the order here must match syncDock.
     */
    private java.util.List<AppEntry> getDockApps() {
        java.util.List<AppEntry> list = new java.util.ArrayList<>();
        // Add Launchpad first (fixed)
        list.add(new AppEntry("Launchpad", 0x003C3C46, 0x003C3C46, "launchpad", "APP", ""));
        // Add pinned apps
        for (AppEntry app : APPS) if (app.isPinned) list.add(app);
        // Add unpinned apps
        for (AppEntry app : APPS) if (!app.isPinned) list.add(app);
        return list;
    }

    /**
     * Counts pinned entries; syncDock adds one for Launchpad to get the dock's fixed part.
     */
    private int getPinnedCount() {
        int count = 0;
        for (AppEntry app : APPS) if (app.isPinned) count++;
        return count;
    }

    @Override public com.telrolin.ui.widget.core.Screen getScreen() { return screen; }

    /**
     * Resets the fade to full black and the dock selection to the first item on each call, and
     * binds the dock callbacks before any input can reach them.
     */
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.needsRedraw = true;
        this.fadeAlpha = 255;
        this.fadingIn = true;
        selectedIndex = 0;
        dock.selectedIndex = 0;
        // Clicking a dock item launches whatever dock.selectedIndex points at through
        // triggerDockAction.
        dock.onItemClick = idx -> triggerDockAction();
        // The pin button passes a dock index; togglePin on the desktop skips index 0 so Launchpad
        // cannot be pinned.
        dock.onPinClick = this::togglePin;

        // Bounds check against currentSearchApps because searchDock items were built from that
        // list at the last render; a launch also leaves AI mode and empties the input.
        searchDock.onItemClick = idx -> {
            if (idx >= 0 && idx < currentSearchApps.size()) {
                AppEntry entry = currentSearchApps.get(idx);
                launchSelected(entry);
                aiMode = false;
                aiInput = "";
                needsRedraw = true;
            }
        };

        // loadShortcuts replaces APPS, so it must run before loadPinnedState marks entries by
        // name, and syncDock must follow so the dock reflects those pins.
        loadShortcuts();
        loadPinnedState(); // Load pinned apps after shortcuts
        syncDock(); // Synchronize after loading pinned state
        buildScreen();
    }

    /**
     * Converts the dock list into widget items with the same order; PC_APP entries get an icon
     * image from WindowsDrawerApp keyed by their target path, and only Launchpad is drawn flat.
     * fixedCount is pins plus one, e.g. two pinned apps give 3 (Launchpad and both pins). Callers
     * run it right before any dock hit test, hover or render so positions follow pin changes and
     * usage re-sorting.
     */
    private void syncDock() {
        java.util.List<DockWidget.Item> items = new java.util.ArrayList<>();
        for (AppEntry app : getDockApps()) {
            DockWidget.Item item = new DockWidget.Item(app.name, app.icon, app.colorTop, app.colorBot);
            if ("PC_APP".equals(app.type)) {
                item.iconImage = com.telrolin.app.windowsdrawer.WindowsDrawerApp.getIconForPath(app.target);
            }
            item.flat = app.name.equals("Launchpad");
            item.isPinned = app.isPinned;
            items.add(item);
        }
        dock.items = items;
        dock.fixedCount = getPinnedCount() + 1; // +1 for Launchpad
        dock.layout(os.getDisplay().getWidth(), os.getDisplay().getHeight());
    }

    /**
     * Creates the screen and its canvas sized to the display, then decides on the first-run
     * dialog.
     */
    private void buildScreen() {
        int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight();

        // ── Screen Setup ──
        screen = new com.telrolin.ui.widget.core.Screen();
        screen.Title = "Aurora OS";
        screen.TitleVisible = false;
        screen.BackgroundColor = new int[]{25, 25, 28};
        screen.Width = W;
        screen.Height = H;

        // ── Canvas Principal ──
        LauncherCanvas canvas = new LauncherCanvas(this, W, H);
        screen.addComponent(canvas, 0, 0);

        // A readable welcomed.txt means the dialog was shown before; when it is absent the dialog
        // is armed and the file written with "1". Storage errors are swallowed, so if the write
        // fails the dialog shows again on the next init.
        boolean welcomed = false;
        try (java.io.InputStream is = os.getStorage().readFile("SYS.H/AppData/Launcher/welcomed.txt")) {
            if (is != null) welcomed = true;
        } catch (Exception e) {}
        
        if (!welcomed) {
            showWelcomeDialog = true;
            try (java.io.OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Launcher/welcomed.txt", false)) {
                if (out != null) out.write("1".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {}
        }
    }

    /**
     * Lets callers outside the class tell whether the drawer is open.
     */
    public boolean isDrawerState() {
        return state == State.DRAWER;
    }

    /**
     * The passed input is not read; updateLauncher fetches input from the operating system itself.
     */
    public void legacyHandleInput(com.telrolin.core.api.Input input) {
        updateLauncher();
    }

    /**
     * Rebuilds APPS as fresh copies of the defaults followed by the saved shortcuts. Each
     * non-blank line holds name|colorTop|colorBot|icon|type|target with the colours as decimal
     * ints; lines with fewer than six fields are skipped and extra fields ignored. A colour that
     * fails to parse ends the loop through the outer catch, keeping the lines read before it.
     */
    private void loadShortcuts() {
        APPS.clear();

        // Start from defaults
        for (AppEntry app : DEFAULT_APPS) {
            APPS.add(new AppEntry(app.name, app.colorTop, app.colorBot, app.icon, app.type, app.target));
        }

        try (java.io.InputStream is = os.getStorage().readFile("SYS.H/AppData/Launcher/shortcuts.txt")) {
            if (is != null) {
                String saved = new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                String[] lines = saved.split("\n");
                for (String line : lines) {
                    if (line.trim().isEmpty()) continue;
                    String[] parts = line.split("\\|");
                    if (parts.length >= 6) {
                        String name = parts[0];
                        int cTop = Integer.parseInt(parts[1]);
                        int cBot = Integer.parseInt(parts[2]);
                        String icon = parts[3];
                        String type = parts[4];
                        String target = parts[5];
                        APPS.add(new AppEntry(name, cTop, cBot, icon, type, target));
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Writes every non-default entry in current APPS order, one per line in the format
     * loadShortcuts reads, replacing the whole file; an entry counts as default purely by name.
     */
    public static void saveShortcuts(OperatingSystem os) {
        StringBuilder sb = new StringBuilder();
        for (AppEntry app : APPS) {
            boolean isDefault = false;
            for (AppEntry def : DEFAULT_APPS) {
                if (def.name.equals(app.name)) {
                    isDefault = true; break;
                }
            }
            if (!isDefault) {
                sb.append(app.name).append("|")
                  .append(app.colorTop).append("|")
                  .append(app.colorBot).append("|")
                  .append(app.icon).append("|")
                  .append(app.type).append("|")
                  .append(app.target).append("\n");
            }
        }
        try (java.io.OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Launcher/shortcuts.txt", false)) {
            if (out != null) out.write(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {}
    }

    /**
     * Clears all pins, then pins the first APPS entry whose name equals each trimmed line of
     * pinned.txt, so names that no longer exist are ignored. When the file is missing, unreadable
     * or holds only whitespace, "Apps do PC" and "Outros" are pinned instead; an empty file
     * written after unpinning everything also takes this path.
     */
    private void loadPinnedState() {
        for (AppEntry app : APPS) app.isPinned = false;
        
        String saved = "";
        try (java.io.InputStream is = os.getStorage().readFile("SYS.H/AppData/Launcher/pinned.txt")) {
            if (is != null) saved = new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {}
        
        if (!saved.trim().isEmpty()) {
            String[] lines = saved.split("\n");
            for (String line : lines) {
                String name = line.trim();
                for (AppEntry app : APPS) {
                    if (app.name.equals(name)) {
                        app.isPinned = true;
                        break;
                    }
                }
            }
        } else {
            // Default pinned apps if file is empty/doesn't exist
            for (AppEntry app : APPS) {
                if (app.name.equals("Apps do PC") || app.name.equals("Outros")) {
                    app.isPinned = true;
                }
            }
        }
    }
    
    /**
     * Writes the names of pinned entries in APPS order, one per line, replacing the file;
     * togglePin calls it after every change.
     */
    public static void savePinnedState(OperatingSystem os) {
        StringBuilder sb = new StringBuilder();
        for (AppEntry app : APPS) {
            if (app.isPinned) {
                sb.append(app.name).append("\n");
            }
        }
        try (java.io.OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Launcher/pinned.txt", false)) {
            if (out != null) out.write(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {}
    }

    /**
     * Raised by every visible change; renderLauncher clears it at the start of drawing.
     */
    private boolean needsRedraw = true;
    /**
     * Button state from the previous pass; a click acts only on the pass where the button goes
     * from up to down.
     */
    private boolean mouseWasPressed = false;

    /**
     * One input and animation pass. The veil loses 20 alpha per pass and clamps at zero: from 255
     * that takes 13 passes, from 180 (drawer open) 9, from 120 (drawer close) 6.
     */
    private void updateLauncher() {
        if (fadingIn) {
            fadeAlpha -= 20;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                fadingIn = false;
            }
            needsRedraw = true;
        }

        // The welcome dialog is modal: only Escape, Enter or a fresh mouse press closes it, and
        // the pass always returns before desktop handling.
        if (showWelcomeDialog) {
            com.telrolin.core.api.Input in = os.getInput();
            int key = in.getNextKey();
            if (key == java.awt.event.KeyEvent.VK_ESCAPE || key == java.awt.event.KeyEvent.VK_ENTER) {
                showWelcomeDialog = false;
                needsRedraw = true;
            }
            if (in.isMousePressed() && !mouseWasPressed) {
                showWelcomeDialog = false;
                needsRedraw = true;
            }
            if (!showWelcomeDialog) in.clearBuffer(); // o Enter que fecha o aviso não chega à área de trabalho
            mouseWasPressed = in.isMousePressed();
            return;
        }

        long now = System.currentTimeMillis();

        // The caret blinks with a 500 ms half-period, only while composing on the desktop.
        if (state == State.DESKTOP && aiMode) {
            if (now - lastAiCaretToggle >= 500) {
                lastAiCaretToggle = now;
                aiCaretVisible = !aiCaretVisible;
                needsRedraw = true;
            }
        }

        // The answer bubble hides itself 10 seconds after the response arrived.
        if (aiResponseActive && now - aiResponseTime >= 10000) {
            aiResponseActive = false;
            aiResponse = "";
            needsRedraw = true;
        }

        com.telrolin.core.api.Input input = os.getInput();
        // Exactly one key code, one character and one scroll amount are taken per pass; further
        // buffered input waits for later passes.
        int key = input.getNextKey();
        char ch = input.getNextChar();
        int scroll = input.getMouseScroll();
        
        // Handle right click first (pinning)
        if (input.isMouseRightClicked()) {
            // Consumed so one right click toggles once. In the drawer it pins the selected tile,
            // which hover keeps under the pointer; on the desktop it uses the dock's selected
            // index, skipping Launchpad at 0. The pass then ends so the click does nothing else.
            input.consumeRightClick();
            if (state == State.DRAWER) {
                List<AppEntry> filtered = getFilteredApps();
                if (selectedIndex >= 0 && selectedIndex < filtered.size()) {
                    togglePin(selectedIndex);
                    needsRedraw = true;
                }
            } else if (state == State.DESKTOP) {
                // Check if mouse is over dock item
                List<AppEntry> dockApps = getDockApps();
                int dockIdx = dock.selectedIndex;
                if (dockIdx > 0 && dockIdx < dockApps.size()) {
                    togglePin(dockIdx);
                    needsRedraw = true;
                }
            }
            return;
        }

        // If no key/char pressed, just update hover selection state for smooth UI animations
        if (key == 0 && ch == 0 && !input.isMousePressed() && scroll == 0) {
            // Idle pass: the button is up, so the press edge resets, and only hover selection is
            // refreshed.
            mouseWasPressed = false;
            if (state == State.DESKTOP) updateDesktopHover(input, 0);
            else updateDrawerHover(input, getFilteredApps());
            return;
        }

        // Any key, character, scroll or held button reaches this point.
        needsRedraw = true;
        // Whenever an actual input (keyboard or mouse) occurs, trigger a redraw
        needsRedraw = true;

        // Handlers run on the pass where the button goes down (key data goes along) or with the
        // button up when a key, character or scroll arrived; while the button stays held after the
        // first pass nothing is dispatched.
        boolean pressedNow = input.isMousePressed();
        if (pressedNow && !mouseWasPressed) {
            // Mouse click happened
            if (state == State.DESKTOP) handleDesktopInput(key, ch, scroll, input);
            else handleDrawerInput(key, ch, scroll, input);
        } else if (!pressedNow) {
            // Keyboard changed state
            if (key != 0 || ch != 0 || scroll != 0) {
                if (state == State.DESKTOP) handleDesktopInput(key, ch, scroll, input);
                else handleDrawerInput(key, ch, scroll, input);
            }
        }
        mouseWasPressed = pressedNow;
    }

    /**
     * Click precedence on the desktop: exit button, prompt bar, search matches, closing any open
     * AI view, then the dock; key handling follows only when no click branch returned.
     */
    private void handleDesktopInput(int key, char ch, int scroll, com.telrolin.core.api.Input input) {
        int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight();
        int compW = AI_COMPOSER_W, compH = AI_COMPOSER_H;
        int compX = (W - compW) / 2, compY = AI_COMPOSER_Y;

        if (input.isMousePressed()) {
            int mx = input.getMouseX(), my = input.getMouseY();
            
            // Check buttons before anything else if response or loading is showing
            if (aiMode || aiResponseActive || aiLoading) {
                // Placed exactly as drawAIComposer places it, since the hit test may run before a
                // render has positioned it, e.g. on a 1024-wide display Left is 1024 - 70 - 20 =
                // 934.
                aiExitBtn.Left = W - aiExitBtn.Width - 20;
                aiExitBtn.Top = 40;
                if (aiExitBtn.contains(mx, my)) {
                    aiMode = false;
                    aiResponseActive = false;
                    aiLoading = false;
                    aiInput = "";
                    aiResponse = "";
                    needsRedraw = true;
                    return;
                }
            }

            // Verificar IA composer clicks
            if (mx >= compX && mx < compX + compW && my >= compY && my < compY + compH) {
                aiMode = true; 
                needsRedraw = true; 
                return;
            }
            
            // Em modo AI, clique em um resultado da busca abre o app correspondente
            if (aiMode && !aiInput.isEmpty() && !currentSearchApps.isEmpty()) {
                if (searchDock.handleClick(mx, my)) {
                    needsRedraw = true;
                    return;
                }
            }

            // Any other click while an AI view is open closes it, and the click is swallowed so it
            // does not also hit the dock that reappears.
            boolean aiWasActive = aiMode || aiResponseActive || aiLoading;
            aiMode = false; aiResponseActive = false; aiLoading = false; aiResponse = ""; needsRedraw = true;
            if (aiWasActive) return; // Consume the click to close, do not click the dock underneath

            // Re-sync before the hit test so dock positions match the current pins and order.
            syncDock();
            if (dock.handleClick(mx, my)) {
                needsRedraw = true;
                return;
            }
        }

        // Composer keys: Enter launches the highlighted match or, with no match, sends the text to
        // the AI; arrows move through matches; Tab toggles anonymous mode; Escape closes
        // everything; Backspace also arrives as '\b' or DEL (127); printable characters are
        // appended up to 100.
        if (aiMode) {
            if (key == java.awt.event.KeyEvent.VK_ENTER || ch == '\n' || ch == '\r') {
                if (!aiInput.trim().isEmpty()) {
                    if (!currentSearchApps.isEmpty()) {
                        // Clamps the search dock selection into the match list, e.g. selection 5
                        // with 3 matches launches index 2.
                        int idx = Math.max(0, Math.min(searchDock.selectedIndex, currentSearchApps.size() - 1));
                        launchSelected(currentSearchApps.get(idx));
                        aiMode = false; aiInput = ""; needsRedraw = true;
                    } else {
                        // Free text with no matching app becomes an AI request; the input is
                        // cleared at once while the answer comes back asynchronously.
                        sendChatToAI(aiInput);
                        aiInput = "";
                    }
                }
            } else if (key == java.awt.event.KeyEvent.VK_LEFT || key == java.awt.event.KeyEvent.VK_UP) {
                if (!currentSearchApps.isEmpty()) { searchDock.moveSelection(-1); needsRedraw = true; }
            } else if (key == java.awt.event.KeyEvent.VK_RIGHT || key == java.awt.event.KeyEvent.VK_DOWN) {
                if (!currentSearchApps.isEmpty()) { searchDock.moveSelection(1); needsRedraw = true; }
            } else if (key == java.awt.event.KeyEvent.VK_TAB) {
                aiAnonymous = !aiAnonymous; needsRedraw = true;
            } else if (key == java.awt.event.KeyEvent.VK_ESCAPE) {
                aiMode = false; aiResponseActive = false; aiLoading = false; aiInput = ""; aiResponse = ""; needsRedraw = true;
            } else if (key == java.awt.event.KeyEvent.VK_BACK_SPACE || ch == '\b' || ch == 127) {
                if (!aiInput.isEmpty()) { aiInput = aiInput.substring(0, aiInput.length() - 1); needsRedraw = true; }
            } else if (ch != 0 && !Character.isISOControl(ch)) {
                if (aiInput.length() < 100) { aiInput += ch; needsRedraw = true; }
            }
            // Runs after the key so the search dock also follows pointer moves and wheel scroll
            // made in the same pass.
            updateDesktopHover(input, scroll);
            return;
        }

        // Synced first so totalItems and the selection refer to the current dock contents.
        syncDock();
        int totalItems = dock.items.size();

        updateDesktopHover(input, scroll);

        if (key == java.awt.event.KeyEvent.VK_LEFT || key == java.awt.event.KeyEvent.VK_UP) {
            dock.moveSelection(-1);
        } else if (key == java.awt.event.KeyEvent.VK_RIGHT || key == java.awt.event.KeyEvent.VK_DOWN) {
            dock.moveSelection(1);
        } else if (key == java.awt.event.KeyEvent.VK_ENTER || ch == '\n' || ch == '\r') {
            triggerDockAction();
        } else if (key == java.awt.event.KeyEvent.VK_ESCAPE) {
            if (aiResponseActive || aiLoading) {
                aiResponseActive = false; aiLoading = false; aiInput = ""; aiResponse = ""; needsRedraw = true;
            } else {
                os.lockSystem();
            }
        } else if (ch >= '1' && ch <= '9') {
            int idx = ch - '0';
            if (idx < totalItems) {
                dock.selectedIndex = idx;
                triggerDockAction();
            }
        } else if (ch != 0 && !Character.isISOControl(ch)) {
            aiMode = true; 
            if (ch != ' ' || !aiInput.isEmpty()) { aiInput += ch; }
            needsRedraw = true;
        } else if (key == java.awt.event.KeyEvent.VK_SPACE) {
            aiMode = true;
            needsRedraw = true;
        }
    }

    /**
     * The index means a dock position on the desktop (Launchpad at 0 is skipped) and a filtered
     * grid position in the drawer. The flag flips and the pin file is rewritten at once; the dock
     * regroups on the next syncDock because pinned entries come first.
     */
    private void togglePin(int idx) {
        if (state == State.DESKTOP) {
            java.util.List<AppEntry> dockApps = getDockApps();
            if (idx > 0 && idx < dockApps.size()) { // Skip Launchpad at index 0
                dockApps.get(idx).isPinned = !dockApps.get(idx).isPinned;
                savePinnedState(os);
                needsRedraw = true;
            }
        } else if (state == State.DRAWER) {
            java.util.List<AppEntry> filtered = getFilteredApps();
            if (idx >= 0 && idx < filtered.size()) {
                filtered.get(idx).isPinned = !filtered.get(idx).isPinned;
                savePinnedState(os);
                needsRedraw = true;
            }
        }
    }

    /**
     * Negative coordinates are ignored. While matches are shown, wheel and hover go to the search
     * dock; with no AI view open they go to the main dock; otherwise nothing changes.
     */
    private void updateDesktopHover(com.telrolin.core.api.Input input, int scrollDelta) {
        int mx = input.getMouseX();
        int my = input.getMouseY();
        if (mx < 0 || my < 0) return;
        boolean mouseMoved = (mx != lastMouseX || my != lastMouseY);
        lastMouseX = mx; lastMouseY = my;

        if (aiMode && !aiInput.isEmpty() && !currentSearchApps.isEmpty()) {
            if (scrollDelta != 0) {
                searchDock.handleScroll(scrollDelta);
                needsRedraw = true;
            }
            if (mouseMoved && searchDock.handleHover(mx, my)) needsRedraw = true;
        } else if (!aiMode && !aiResponseActive && !aiLoading) {
            syncDock();
            if (scrollDelta != 0) {
                dock.handleScroll(scrollDelta);
                needsRedraw = true;
            }
            if (mouseMoved && dock.handleHover(mx, my)) needsRedraw = true;
        }
    }

    /**
     * Acts on the dock's current selection: the Launchpad entry opens the drawer and anything else
     * is launched; an index outside the rebuilt list does nothing.
     */
    private void triggerDockAction() {
        java.util.List<AppEntry> dockApps = getDockApps();
        if (dock.selectedIndex >= 0 && dock.selectedIndex < dockApps.size()) {
            AppEntry app = dockApps.get(dock.selectedIndex);
            if (app.name.equals("Launchpad")) {
                openDrawer();
            } else {
                launchSelected(app);
            }
        }
    }

    /**
     * Raises the usage count and sorts APPS by count, highest first; the sort is stable, so
     * entries with equal counts keep their order. Counts live only in memory, since neither save
     * method writes them. The entry type then picks how to open it.
     */
    public void launchSelected(AppEntry entry) {
        entry.usageCount++;
        Collections.sort(APPS, (a, b) -> Integer.compare(b.usageCount, a.usageCount));

        // Null, empty or "APP" types resolve by display name through createApp; a name createApp
        // does not know launches nothing.
        if ("APP".equals(entry.type) || entry.type == null || entry.type.isEmpty()) {
            Application app = createApp(entry.name);
            if (app != null) os.launchApplication(app);
        } else {
            // File, folder and "C" shortcuts hand their target path to the system opener.
            if ("FILE".equals(entry.type) || "FOLDER".equals(entry.type) || "C".equals(entry.type)) {
                os.openFileOrPrompt(entry.target);
            } else if ("FILE_C".equals(entry.type)) {
                // The script runner is launched first, then given the script path to run.
                com.telrolin.app.other.OtherApp other = new com.telrolin.app.other.OtherApp();
                os.launchApplication(other);
                other.runScript(entry.target);
            } else if ("LINK".equals(entry.type)) {
                os.showNotification("O aplicativo Navegador foi removido.");
            } else if ("APP_BUILDER".equals(entry.type)) {
                os.launchApplication(new com.telrolin.app.appbuilder.AppBuilderApp(entry.target));
            } else if ("PC_APP".equals(entry.type)) {
                try {
                    java.awt.Desktop.getDesktop().open(new java.io.File(entry.target));
                } catch (Exception e) {
                    try {
                        if (com.telrolin.core.engine.AuroraSandbox.isWindows()) {
                            Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", "", entry.target});
                        } else {
                            os.showNotification("Erro ao abrir programa PC");
                        }
                    } catch(Exception ex) {
                        os.showNotification("Erro ao abrir programa PC");
                    }
                }
            } else if ("AGENT".equals(entry.type)) {
                // Looks the agent up by id among the saved custom agents and runs its prompt on a
                // new thread, so the launcher keeps responding. The answer prefers full text, then
                // short text, then "Sem resposta", with newlines flattened to spaces so it fits
                // one history line; errors inside the thread are swallowed.
                boolean found = false;
                for(com.telrolin.app.agents.AgentsApp.CustomAgent ca : com.telrolin.app.agents.AgentsApp.loadCustomAgents(os)) {
                    if(ca.id.equals(entry.target)) {
                        found = true;
                        os.showNotification("Executando Agente: " + ca.name + "...");
                        new Thread(() -> {
                            try {
                                com.telrolin.core.ai.AiChatService ai = new com.telrolin.core.ai.AiChatService(os);
                                com.telrolin.core.ai.AiResponse resp = ai.process(ca.prompt);
                                String resText = (resp != null && resp.fullText != null && !resp.fullText.isEmpty()) 
                                    ? resp.fullText.replace("\n", " ") 
                                    : ((resp != null && resp.shortText != null) ? resp.shortText.replace("\n", " ") : "Sem resposta");
                                
                                // History line layout: "[UNREAD] " + timestamp in dd/MM/yyyy
                                // HH:mm:ss + " - [ATALHO] " + answer, appended to the agent's own
                                // history file.
                                String line = "[UNREAD] " + new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date()) + " - [ATALHO] " + resText + "\n";
                                java.io.OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Agents/history_" + ca.id + ".txt", true);
                                if (out != null) {
                                    out.write(line.getBytes("UTF-8"));
                                    out.close();
                                }
                                
                                if (ca.notifyUser) {
                                    os.showNotification("Agente " + ca.name + ": " + resText);
                                }
                            } catch (Exception e) {}
                        }).start();
                        break;
                    }
                }
                if(!found) os.showNotification("Agente não encontrado ou foi removido.");
            } else {
                os.showNotification("Tipo de atalho desconhecido: " + entry.type);
            }
        }
    }

    /**
     * Drawer input. The wheel moves 30 pixels per unit; renderDrawer clamps the result. Left and
     * Right wrap through all tiles, Up and Down step by COLS modulo the count, e.g. with 32 tiles
     * Up from 2 gives (2 - 6 + 32) % 32 = 28 and Down from 28 gives 2.
     */
    private void handleDrawerInput(int key, char ch, int scrollDelta, com.telrolin.core.api.Input input) {
        List<AppEntry> filteredApps = getFilteredApps();
        int total = filteredApps.size();

        if (scrollDelta != 0) {
            drawerScrollY += scrollDelta * 30;
            needsRedraw = true;
        }

        updateDrawerHover(input, filteredApps);

        // Leaving the drawer returns to the first dock item with a lighter fade starting at 120.
        if (key == java.awt.event.KeyEvent.VK_ESCAPE) {
            state = State.DESKTOP; selectedIndex = 0; dock.selectedIndex = 0; fadingIn = true; fadeAlpha = 120;
        } else if (key == java.awt.event.KeyEvent.VK_LEFT) {
            if (total > 0) {
                selectedIndex = (selectedIndex - 1 + total) % total;
                ensureSelectionVisible(filteredApps.size());
            }
        } else if (key == java.awt.event.KeyEvent.VK_RIGHT) {
            if (total > 0) {
                selectedIndex = (selectedIndex + 1) % total;
                ensureSelectionVisible(filteredApps.size());
            }
        } else if (key == java.awt.event.KeyEvent.VK_UP) {
            if (total > 0) {
                selectedIndex = (selectedIndex - COLS + total) % total;
                ensureSelectionVisible(filteredApps.size());
            }
        } else if (key == java.awt.event.KeyEvent.VK_DOWN) {
            if (total > 0) {
                selectedIndex = (selectedIndex + COLS) % total;
                ensureSelectionVisible(filteredApps.size());
            }
        } else if (key == java.awt.event.KeyEvent.VK_ENTER || ch == '\n' || ch == '\r') {
            if (total > 0 && selectedIndex >= 0 && selectedIndex < total) {
                launchSelected(filteredApps.get(selectedIndex));
            }
        } else if (key == java.awt.event.KeyEvent.VK_BACK_SPACE || ch == '\b' || ch == 127) {
            if (!drawerSearchQuery.isEmpty()) {
                drawerSearchQuery = drawerSearchQuery.substring(0, drawerSearchQuery.length() - 1);
                selectedIndex = 0;
                drawerScrollY = 0;
                needsRedraw = true;
            }
        } else if (ch != 0 && !Character.isISOControl(ch)) {
            if (drawerSearchQuery.length() < 50) {
                drawerSearchQuery += ch;
                selectedIndex = 0;
                drawerScrollY = 0;
                needsRedraw = true;
            }
        }

        if (input.isMousePressed()) {
            int mx = input.getMouseX();
            int my = input.getMouseY();
            int w = os.getDisplay().getWidth();
            int h = os.getDisplay().getHeight();
            
            int searchW = 280;
            int searchH = DRAWER_SEARCH_H;
            int searchX = (w - searchW) / 2;
            // Same layout maths as renderDrawer: cells are at most 76 wide and the grid is
            // centred, e.g. width 1024 gives cellW 76 and lateralSpace (1024 - 456) / 2 = 284.
            int cellW = Math.min(76, w / COLS);
            int lateralSpace = (w - (COLS * cellW)) / 2;
            
            // The back button is repositioned here as in renderDrawer, vertically centred on the
            // search bar: 32 + (46 - 24) / 2 = 43.
            drawerBackBtn.Left = lateralSpace;
            drawerBackBtn.Width = cellW;
            drawerBackBtn.Top = DRAWER_SEARCH_Y + (searchH - drawerBackBtn.Height) / 2;
            if (drawerBackBtn.contains(mx, my)) {
                state = State.DESKTOP;
                selectedIndex = 0;
                dock.selectedIndex = 0;
                fadingIn = true;
                fadeAlpha = 120;
                needsRedraw = true;
                return;
            }

            int startY = DRAWER_SEARCH_Y + searchH + lateralSpace;
            int cellH = DRAWER_CELL_H;

            // Mirrors renderDrawer's placement: every row is centred on its own item count, so a
            // short last row is shifted right, e.g. 32 tiles leave 2 in the last row, starting at
            // (1024 - 152) / 2 = 436.
            for (int i = 0; i < filteredApps.size(); i++) {
                int col = i % COLS;
                int row = i / COLS;
                int itemsInRow = Math.min(COLS, filteredApps.size() - row * COLS);
                int startX = (w - itemsInRow * cellW) / 2;
                int cx = startX + col * cellW;
                int cy = startY + row * cellH - drawerScrollY;

                if (mx >= cx && mx < cx + cellW && my >= cy && my < cy + cellH) {
                    // Pin badge is only clickable on the selected tile
                    if (selectedIndex == i) {
                        // Pin badge centre: with cellW 76 the icon size is min(40, 60, 62) = 40,
                        // enlarged to 48, so the badge centre lies 16 right of and 16 above the
                        // icon centre; the click must fall within radius 10, tested with squared
                        // distances.
                        int maxW = cellW - 16;
                        int maxH = cellH - 24;
                        int iconSize = Math.max(20, Math.min(40, Math.min(maxW, maxH)));
                        int iconCX = cx + cellW / 2;
                        int iconCY = cy + cellH / 2 - 12;
                        iconSize += iconSize > 32 ? 8 : 4;
                        int badgeR = 10;
                        int bxBadge = iconCX + iconSize / 2 - badgeR + 2;
                        int byBadge = iconCY - iconSize / 2 + badgeR - 2;
                        int dist = (mx - bxBadge) * (mx - bxBadge) + (my - byBadge) * (my - byBadge);
                        if (dist <= badgeR * badgeR) {
                            togglePin(i);
                            return;
                        }
                    }
                    
                    // Elsewhere on the tile, a click selects and launches it in one step.
                    selectedIndex = i;
                    launchSelected(filteredApps.get(i));
                    return;
                }
            }
        }
    }

    /**
     * Scrolls just enough to show the selected row: a row above the view aligns to the top, a row
     * below aligns to the bottom. E.g. 1024x768 gives gridTop 362 and viewH 122; row 2 spans 172
     * to 258, so from scroll 0 it becomes 258 - 122 = 136.
     */
    private void ensureSelectionVisible(int totalFiltered) {
        int w = os.getDisplay().getWidth();
        int h = os.getDisplay().getHeight();
        int cellW = Math.min(76, w / COLS);
        int lateralSpace = (w - (COLS * cellW)) / 2;
        int gridTop = DRAWER_SEARCH_Y + DRAWER_SEARCH_H + lateralSpace;
        int gridBot = h - lateralSpace;
        int viewH = gridBot - gridTop;
        int cellH = DRAWER_CELL_H;
        
        int row = selectedIndex / COLS;
        int itemTop = row * cellH;
        int itemBot = itemTop + cellH;
        
        if (itemTop < drawerScrollY) {
            drawerScrollY = itemTop;
        } else if (itemBot > drawerScrollY + viewH) {
            drawerScrollY = itemBot - viewH;
        }
    }

    /**
     * Selects the tile under the pointer only after the pointer moves; a pointer over no tile
     * leaves the selection unchanged.
     */
    private void updateDrawerHover(com.telrolin.core.api.Input input, List<AppEntry> filteredApps) {
        int mx = input.getMouseX();
        int my = input.getMouseY();
        if (mx < 0 || my < 0) return;

        if (mx == lastMouseX && my == lastMouseY) {
            return;
        }
        lastMouseX = mx;
        lastMouseY = my;

        int w = os.getDisplay().getWidth(), h = os.getDisplay().getHeight();
        int cellW = Math.min(76, w / COLS);
        int lateralSpace = (w - (COLS * cellW)) / 2;
        int startY = DRAWER_SEARCH_Y + DRAWER_SEARCH_H + lateralSpace;
        int cellH = DRAWER_CELL_H;

        for (int i = 0; i < filteredApps.size(); i++) {
            int col = i % COLS;
            int row = i / COLS;
            int itemsInRow = Math.min(COLS, filteredApps.size() - row * COLS);
            int startX = (w - itemsInRow * cellW) / 2;
            int cx = startX + col * cellW;
            int cy = startY + row * cellH - drawerScrollY;

            if (mx >= cx && mx < cx + cellW && my >= cy && my < cy + cellH) {
                if (selectedIndex != i) { 
                    selectedIndex = i; 
                    needsRedraw = true; 
                }
                return;
            }
        }
    }

    /**
     * Opens with an empty query, the first tile selected and the grid at the top, fading in from
     * 180.
     */
    private void openDrawer() {
        state = State.DRAWER; selectedIndex = 0; drawerSearchQuery = ""; drawerScrollY = 0;
        fadingIn = true; fadeAlpha = 180;
        needsRedraw = true;
    }

    // ── Renderizar ──
    void renderLauncher() {
        needsRedraw = false;
        com.telrolin.core.api.Display d = os.getDisplay();
        if (state == State.DESKTOP) renderDesktop(d); else renderDrawer(d);

        if (fadeAlpha > 0) {
            com.telrolin.ui.widget.display.Backdrop fade = new com.telrolin.ui.widget.display.Backdrop(0, 0, d.getWidth(), d.getHeight(), new int[]{0, 0, 0});
            fade.alpha = fadeAlpha;
            fade.render(d);
        }
    }

    /**
     * Layer order: gradient wallpaper with three soft blobs, clock, date, prompt bar, then the
     * dock, and the welcome overlay last so it covers everything.
     */
    private void renderDesktop(com.telrolin.core.api.Display d) {
        int W = d.getWidth(), H = d.getHeight();

        // 1. Wallpaper volumetric design
        com.telrolin.ui.widget.display.Backdrop wallpaper = new com.telrolin.ui.widget.display.Backdrop(0, 0, W, H, new int[]{230, 75, 110}, new int[]{40, 30, 90}, true);
        wallpaper.addBlob(W / 2, H / 3, 140, new int[]{255, 159, 10}, 35);
        wallpaper.addBlob(W - 100, H / 2, 160, new int[]{191, 90, 242}, 45);
        wallpaper.addBlob(100, 3 * H / 4, 180, new int[]{10, 132, 255}, 30);
        wallpaper.render(d);

        // 2. Big Stunning Time and Date
        String time = com.telrolin.core.services.BackgroundServices.getHoraAtual();
        int timeY = 70;
        com.telrolin.ui.widget.display.Label timeLabel = new com.telrolin.ui.widget.display.Label(0, timeY, W, time);
        timeLabel.Height = 60;
        timeLabel.TextAlignment = 1; // Center
        timeLabel.fontName = "SansSerif";
        timeLabel.fontStyle = 0; // Plain
        timeLabel.fontSize = 72;
        timeLabel.color = TEXT;
        timeLabel.render(d);

        String date = com.telrolin.core.services.BackgroundServices.getDataAtual();
        String friendlyDate = com.telrolin.ui.core.SystemUI.getFriendlyDate(date);
        int dateY = timeY + 80;
        com.telrolin.ui.widget.display.Label dateLabel = new com.telrolin.ui.widget.display.Label(0, dateY, W, friendlyDate);
        dateLabel.Height = 20;
        dateLabel.TextAlignment = 1; // Center
        dateLabel.fontName = "SansSerif";
        dateLabel.fontStyle = 0;
        dateLabel.fontSize = 16;
        dateLabel.color = new int[]{220, 220, 225};
        dateLabel.render(d);

        // 3. AI composer (Search UI and Response Balloon)
        drawAIComposer(d, W, H);

        // 4. Dock with styled apps
        if (!aiMode && !aiResponseActive && !aiLoading) {
            syncDock();
            dock.render(d);
        }

        // Dark full-screen overlay with the welcome title and a wrapped message; updateLauncher
        // closes it on Enter, Escape or a click.
        if (showWelcomeDialog) {
            com.telrolin.ui.widget.layout.Panel overlay = new com.telrolin.ui.widget.layout.Panel(0, 0, W, H);
            overlay.color = new int[]{0, 0, 0};
            overlay.alpha = 200;
            overlay.radius = 0;
            overlay.bordered = false;
            overlay.render(d);

            com.telrolin.ui.widget.display.Label titleLbl = new com.telrolin.ui.widget.display.Label(20, 60, W - 40, "Bem-vindo ao Aurora OS!");
            titleLbl.fontName = "SansSerif";
            titleLbl.fontStyle = 1; // Bold
            titleLbl.fontSize = 24;
            titleLbl.color = new int[]{255, 255, 255};
            titleLbl.render(d);

            com.telrolin.ui.widget.display.Label msgLbl = new com.telrolin.ui.widget.display.Label(20, 95, W - 40, "Parabéns e muito obrigado por utilizar o Aurora OS! Temos uma ótima notícia: O seu período de teste foi ativado, podendo usar os agentes de IA grátis! (Clique ou pressione ENTER para continuar)");
            msgLbl.fontName = "SansSerif";
            msgLbl.fontStyle = 0; // Plain
            msgLbl.fontSize = 18;
            msgLbl.color = new int[]{200, 200, 210};
            msgLbl.WordWrap = true;
            msgLbl.Height = -1; // Auto
            msgLbl.render(d);
        }
    }

    /**
     * Draws background, search bar, back button, the clipped grid and, when content overflows, a
     * scrollbar.
     */
    private void renderDrawer(com.telrolin.core.api.Display d) {
        int W = d.getWidth(), H = d.getHeight();

        // Background
        com.telrolin.ui.widget.display.Backdrop drawerBackdrop = new com.telrolin.ui.widget.display.Backdrop(0, 0, W, H, new int[]{BG_TOP[0]-5, BG_TOP[1]-5, BG_TOP[2]+5}, new int[]{BG_BOT[0], BG_BOT[1], BG_BOT[2]}, true);
        drawerBackdrop.render(d);
        com.telrolin.ui.widget.display.Backdrop overlay = new com.telrolin.ui.widget.display.Backdrop(0, 0, W, H, new int[]{0, 0, 0});
        overlay.alpha = 160;
        overlay.render(d);

        int cellW = Math.min(76, W / COLS);
        int lateralSpace = (W - (COLS * cellW)) / 2;

        // Search bar centered
        int searchW = 280;
        int searchH = DRAWER_SEARCH_H;
        int searchX = (W - searchW) / 2;
        int searchY = DRAWER_SEARCH_Y;

        com.telrolin.ui.widget.layout.Panel searchPanel = new com.telrolin.ui.widget.layout.Panel(searchX, searchY, searchW, searchH);
        searchPanel.radius = searchH / 2;
        searchPanel.color = new int[]{255, 255, 255};
        searchPanel.alpha = 40;
        searchPanel.lineColor = new int[]{255, 255, 255};
        searchPanel.lineAlpha = 80;
        searchPanel.render(d);

        // Magnifying glass icon
        com.telrolin.ui.widget.display.VectorIconWidget vi = new com.telrolin.ui.widget.display.VectorIconWidget(searchX + 16, searchY + 15, 16, "search");
        vi.color = new int[]{255, 255, 255};
        vi.render(d);
        
        // When a query exists a bar is appended for the first half of every wall-clock second as a
        // caret; an empty query shows the dimmer placeholder.
        String displayQuery = drawerSearchQuery.toString();
        boolean isEmpty = displayQuery.isEmpty();
        if (!isEmpty) {
            boolean blink = (System.currentTimeMillis() % 1000) < 500;
            if (blink) displayQuery += "|";
        } else {
            displayQuery = "Pesquisar...";
        }
        
        com.telrolin.ui.widget.display.Label searchLabel = new com.telrolin.ui.widget.display.Label(searchX + 45, searchY, searchW - 55, displayQuery);
        searchLabel.Height = searchH;
        searchLabel.fontName = "SansSerif";
        searchLabel.fontStyle = 0;
        searchLabel.fontSize = 18;
        searchLabel.color = isEmpty ? new int[]{220, 220, 225} : TEXT;
        searchLabel.render(d);

        // Back Button
        drawerBackBtn.Left = lateralSpace;
        drawerBackBtn.Width = cellW;
        drawerBackBtn.Top = searchY + (searchH - drawerBackBtn.Height) / 2;
        drawerBackBtn.render(d);

        // Grid
        List<AppEntry> filteredApps = getFilteredApps();
        int gridTop = searchY + searchH + lateralSpace;
        int gridBot = H - lateralSpace;
        int cellH = DRAWER_CELL_H;

        // Scroll limit is the total row height minus the visible height, e.g. 32 tiles make 6 rows
        // of 86 = 516, and with a 122-pixel view the limit is 394. Clamping here also bounds the
        // unclamped wheel and keyboard changes made by the input handlers.
        int maxScroll = Math.max(0, ((filteredApps.size() + COLS - 1) / COLS) * cellH - (gridBot - gridTop));
        if (drawerScrollY > maxScroll) drawerScrollY = maxScroll;
        if (drawerScrollY < 0) drawerScrollY = 0;

        // Clipping keeps scrolled rows from drawing over the search bar and back button.
        d.setClip(0, gridTop, W, gridBot - gridTop);
        for (int i = 0; i < filteredApps.size(); i++) {
            int col = i % COLS;
            int row = i / COLS;
            int itemsInRow = Math.min(COLS, filteredApps.size() - row * COLS);
            int startX = (W - itemsInRow * cellW) / 2;
            renderAppIcon(d, filteredApps.get(i), i, startX + col * cellW, gridTop + row * cellH - drawerScrollY, cellW, cellH, i == selectedIndex);
        }
        d.clearClip();

        // The scrollbar sits 15 pixels from the right edge; dragging it is read during rendering
        // and writes straight into drawerScrollY.
        if (maxScroll > 0) {
            int barTrackX = W - 15;
            int barTrackY = gridTop;
            int barTrackW = 8;
            int barTrackH = gridBot - gridTop;

            drawerScrollY = LayoutApp.handleScrollbarDrag(os.getInput(), barTrackX, barTrackY, barTrackW, barTrackH, drawerScrollY, maxScroll);
            LayoutApp.drawScrollbar(d, barTrackX, barTrackY, barTrackW, barTrackH, drawerScrollY, maxScroll);
        }
    }

    /**
     * Case-insensitive substring match on names, kept in APPS order; a blank query returns
     * everything. Drawer selectedIndex and togglePin indices refer to this list, so it must be
     * rebuilt the same way each time.
     */
    public List<AppEntry> getFilteredApps() {
        List<AppEntry> list = new ArrayList<>();
        String query = drawerSearchQuery.toLowerCase().trim();

        for (AppEntry app : APPS) {
            if (query.isEmpty() || app.name.toLowerCase().contains(query)) {
                list.add(app);
            }
        }

        return list;
    }

    /**
     * Unpacks the 0xRRGGBB ints into RGB triples, e.g. 0x00112233 becomes {17, 34, 51}; PC_APP
     * entries use an image icon from their path and the rest a named vector icon.
     */
    private void renderAppIcon(com.telrolin.core.api.Display d, AppEntry app, int idx, int cx, int cy, int cellW, int cellH, boolean selected) {
        int[] colorTop = {(app.colorTop >> 16) & 0xFF, (app.colorTop >> 8) & 0xFF, app.colorTop & 0xFF};
        int[] colorBot = {(app.colorBot >> 16) & 0xFF, (app.colorBot >> 8) & 0xFF, app.colorBot & 0xFF};
        
        com.telrolin.ui.widget.display.GradientIconTile tile = new com.telrolin.ui.widget.display.GradientIconTile(cx, cy, cellW, cellH, app.name, colorTop, colorBot);
        if ("PC_APP".equals(app.type)) {
            tile.iconImage = com.telrolin.app.windowsdrawer.WindowsDrawerApp.getIconForPath(app.target);
        } else {
            tile.iconName = app.icon;
        }
        
        tile.pillColor = new int[]{255, 255, 255};
        tile.pillAlpha = 45;
        tile.labelColor = new int[]{255, 255, 255};
        tile.labelAlpha = 220;
        
        if (app.isPinned || selected) {
            tile.pinned = app.isPinned;
        }
        
        tile.render(d, selected);
    }

    /**
     * Maps exact display names, accents included, to new application instances; anything else,
     * including "Launchpad", returns null. sendChatToAI uses it too, so the name in an AI route
     * tag must spell one of these cases.
     */
    private Application createApp(String name) {
        switch (name) {
            case "Bloco de Notas": return new com.telrolin.app.notepad.NotepadApp();
            case "Markdown":      return new com.telrolin.app.markdown.MarkdownApp();
            case "Cadastros":     return new com.telrolin.app.appbuilder.AppBuilderApp();
            case "Calculadora":   return new com.telrolin.app.calculator.CalculatorApp();
            case "Clima":         return new com.telrolin.app.weather.WeatherApp();
            case "Finanças":      return new com.telrolin.app.finance.FinanceApp();
            case "Galeria":       return new com.telrolin.app.gallery.GalleryApp();
            case "Vídeos":        return new com.telrolin.app.video.VideoApp();
            case "Ajustes":       return new com.telrolin.app.settings.SettingsApp();
            case "Relógios":      return new com.telrolin.app.clock.ClockApp();
            case "Arquivos":      return new com.telrolin.app.filemanager.FileManagerApp();
            case "Música":        return new com.telrolin.app.music.MusicApp();
            case "Hardware":      return new com.telrolin.app.hardware.HardwareApp();
            case "Jogos":         return new com.telrolin.app.games.GamesApp();
            case "Atividades":    return new com.telrolin.app.activities.ActivitiesApp();
            case "IDE C":         return new com.telrolin.app.ide.IDEApp();
            case "Agentes":       return new com.telrolin.app.agents.AgentsApp();
            case "Outros":        return new com.telrolin.app.other.OtherApp();
            case "Terminal":      return new com.telrolin.app.terminal.TerminalApp();
            case "Paint":         return new com.telrolin.app.paint.PaintApp();
            case "Calendário":    return new com.telrolin.app.calendar.CalendarApp();
            case "Sync":          return new com.telrolin.app.sync.SyncApp();
            case "Ajuda":         return new com.telrolin.app.help.HelpApp();
            case "Notícias":      return new com.telrolin.app.news.NewsApp();
            case "Eu Sou":        return new com.telrolin.app.eusou.EuSouApp();
            case "Apps do PC":    return new com.telrolin.app.windowsdrawer.WindowsDrawerApp();
            case "Tarefas":      return new com.telrolin.app.taskmgr.TaskMgrApp();
            case "Enciclopédia": return new com.telrolin.app.encyclopedia.EncyclopediaApp();
            case "Imagens IA":   return new com.telrolin.app.encyclopedia.ImageEncyclopediaApp();
            case "Config IA":     return new com.telrolin.app.ia.IaApp();
            case "Jornal":        return new com.telrolin.app.journal.JournalApp();
            case "Atalhos":       return new com.telrolin.app.shortcutcreator.ShortcutCreatorApp();
            default:              return null;
        }
    }

    @Override public void onDestroy() {}

    /**
     * Mutable shortcut record: colours are packed 0xRRGGBB ints, type picks the launch path in
     * launchSelected, target holds the path, script or agent id it needs, and usageCount and
     * isPinned change at run time.
     */
    public static class AppEntry {
        public String name;
        public int colorTop, colorBot;
        public String icon;
        public String type;
        public String target;
        public int usageCount = 0;
        public boolean isPinned = false;

        public AppEntry(String name, int colorTop, int colorBot, String icon, String type, String target) {
            this.name = name;
            this.colorTop = colorTop;
            this.colorBot = colorBot;
            this.icon = icon;
            this.type = type;
            this.target = target;
        }
    }

    /**
     * Positioned on each render and again before each click test, both at the top right corner.
     */
    private com.telrolin.ui.widget.input.Button aiExitBtn = new com.telrolin.ui.widget.input.Button(0, 0, 70, 24, "Fechar", new int[]{30, 30, 35}, new int[]{220, 220, 225});
    /**
     * Left, Width and Top are reassigned on each drawer render and click; the fixed Height of 24
     * is used to centre it on the search bar.
     */
    private com.telrolin.ui.widget.input.Button drawerBackBtn = new com.telrolin.ui.widget.input.Button();
    {
        drawerBackBtn.Text = "  < Voltar";
        drawerBackBtn.Shape = 1;
        drawerBackBtn.BackgroundColor = new int[]{45, 45, 50};
        drawerBackBtn.TextColor = new int[]{255, 255, 255};
        drawerBackBtn.Width = 80;
        drawerBackBtn.Height = 24;
        drawerBackBtn.FontSize = 12;
    }

    /**
     * Opacity 0 to 255 of the black veil; while fadingIn is set, updateLauncher lowers it each
     * pass until it reaches 0.
     */
    private int fadeAlpha = 255;
    private boolean fadingIn = false;
    private boolean showWelcomeDialog = false;

    /**
     * Draws the exit button only while an AI view is open, then the pill, border, icon, input or
     * placeholder, loading dots, answer bubble and match dock. The border uses the accent while
     * composing (purple when anonymous) and faint white otherwise.
     */
    private void drawAIComposer(com.telrolin.core.api.Display d, int W, int H) {
        if (aiMode || aiResponseActive || aiLoading) {
            aiExitBtn.Left = W - aiExitBtn.Width - 20;
            aiExitBtn.Top = 40;
            aiExitBtn.arc = 12;
            aiExitBtn.fontSize = 11;
            aiExitBtn.render(d);
        }

        int compW = AI_COMPOSER_W, compH = AI_COMPOSER_H;
        int compX = (W - compW) / 2, compY = AI_COMPOSER_Y;

        // Card translúcido
        com.telrolin.ui.widget.layout.Panel compPanel = new com.telrolin.ui.widget.layout.Panel(compX, compY, compW, compH);
        compPanel.radius = compH / 2;
        compPanel.color = new int[]{20, 20, 25};
        compPanel.alpha = 130;
        compPanel.render(d);

        // Borda dinâmica
        com.telrolin.ui.widget.display.OutlineBox composerBorder = new com.telrolin.ui.widget.display.OutlineBox(compX, compY, compW, compH, compH / 2);
        if (aiMode) {
            composerBorder.color = aiAnonymous ? new int[]{180, 50, 255} : ACCENT; // Purple if anonymous; Brand accent if normal
            composerBorder.alpha = 255;
        } else {
            composerBorder.color = new int[]{255, 255, 255};
            composerBorder.alpha = 60;
        }
        composerBorder.render(d);

        // Icone ou Avatar
        if (aiAnonymous) {
            int tx = compX + 12, ty = compY + 11, tw = 16, th = 16;
            com.telrolin.ui.widget.display.GradientRoundRectWidget bg = new com.telrolin.ui.widget.display.GradientRoundRectWidget(tx, ty, tw, th, 8, new int[]{40, 40, 45}, new int[]{30, 30, 35}, false);
            bg.render(d);
        } else {
            com.telrolin.ui.widget.display.VectorIconWidget vi = new com.telrolin.ui.widget.display.VectorIconWidget(compX + 12, compY + 11, 16, "search");
            vi.color = new int[]{255, 255, 255};
            vi.render(d);
        }

        // Text input
        int maxInputW = compW - 50;
        int textX = compX + 38;
        if (aiInput.isEmpty()) {
            com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label(textX, compY, maxInputW, aiAnonymous ? "Pergunte à IA (Anônimo) - TAB para alternar..." : "Pergunte à Inteligência Artificial...");
            lbl.Height = compH;
            lbl.fontName = "SansSerif";
            lbl.fontStyle = 0;
            lbl.fontSize = 13;
            lbl.color = MUTED;
            lbl.render(d);
        } else {
            d.setFont("SansSerif", 0, 13);
            int inputW = d.getTextWidth(aiInput);
            
            // To support showing tail of text when longer than maxInputW, we adjust the X bounds
            if (inputW > maxInputW - 10) {
                textX -= (inputW - (maxInputW - 10));
            }
            
            com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label(textX, compY, maxInputW, aiInput);
            lbl.Height = compH;
            lbl.fontName = "SansSerif";
            lbl.fontStyle = 0;
            lbl.fontSize = 13;
            lbl.color = TEXT;
            lbl.render(d);

            // Blinking caret after the text
            if (aiMode && aiCaretVisible) {
                com.telrolin.ui.widget.display.Caret caret = new com.telrolin.ui.widget.display.Caret(textX + inputW + 1, compY + 12, 14);
                caret.color = aiAnonymous ? new int[]{180, 50, 255} : ACCENT;
                caret.render(d);
            }
            d.clearClip();
        }

        // Animated loading ellipsis ...
        if (aiLoading) {
            // Cycles every 200 ms through ".", "..", "..." and an empty string, repeating every
            // 800 ms.
            long pulse = (System.currentTimeMillis() / 200) % 4;
            String loadingStr = ".";
            if (pulse == 1) loadingStr = "..";
            else if (pulse == 2) loadingStr = "...";
            else if (pulse == 3) loadingStr = "";

            com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label(compX + compW - 25, compY, 50, loadingStr);
            lbl.Height = compH;
            lbl.fontName = "SansSerif";
            lbl.fontStyle = 1;
            lbl.fontSize = 12;
            lbl.color = aiAnonymous ? new int[]{180, 50, 255} : ACCENT;
            lbl.render(d);
        }

        // Response preview balloon
        if (aiResponse != null && !aiResponse.isEmpty()) {
            // The bubble is 460 wide, centred, 16 pixels below the bar (y 229), and shows at most
            // three wrapped lines.
            int respW = 460, respX = (W - respW) / 2, respY = compY + compH + 16;
            com.telrolin.ui.widget.display.ChatBubble bubble = new com.telrolin.ui.widget.display.ChatBubble(respX, respY, respW, truncateToLines(d, aiResponse, respW, 3), false);
            bubble.render(d);

            int bubbleH = bubble.height(d);
            if (aiLongResponseAvailable) {
                com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label(respX + 12, respY + bubbleH + 12, respW, "↗ resposta completa no diálogo");
                lbl.fontName = "SansSerif";
                lbl.fontStyle = 0;
                lbl.fontSize = 9;
                lbl.color = ACCENT;
                lbl.render(d);
            }
        }

        // 5. Search dock with matching apps (only shown if matches appear)
        if (aiMode && !aiInput.isEmpty()) {
            // Matches are recomputed at every render and reused by the next input pass.
            currentSearchApps.clear();
            String q = aiInput.toLowerCase().trim();
            for (AppEntry app : APPS) {
                // The type also matches, e.g. "app" hits every entry whose type is "APP", which
                // includes all defaults.
                if (app.name.toLowerCase().contains(q) || (app.type != null && app.type.toLowerCase().contains(q))) {
                    currentSearchApps.add(app);
                }
            }

            if (!currentSearchApps.isEmpty()) {
                java.util.List<com.telrolin.ui.widget.navigation.DockWidget.Item> searchItems = new java.util.ArrayList<>();
                for (AppEntry app : currentSearchApps) {
                    com.telrolin.ui.widget.navigation.DockWidget.Item item = new com.telrolin.ui.widget.navigation.DockWidget.Item(app.name, app.icon, app.colorTop, app.colorBot);
                    item.flat = app.name.equals("Launchpad");
                    searchItems.add(item);
                }
                searchDock.items = searchItems;
                // Search results have no fixed part, unlike the main dock where Launchpad and pins
                // are fixed.
                searchDock.fixedCount = 0; // No fixed items in search results
                searchDock.layout(W, H);
                searchDock.render(d);
            }
        }
    }

    /**
     * Greedy word wrap measured in 13-point SansSerif within w - 24 pixels (436 for the 460
     * bubble). Once maxLines full lines are collected the rest is dropped without an ellipsis; a
     * single word wider than the line is kept whole because a break needs a non-empty line.
     */
    private String truncateToLines(com.telrolin.core.api.Display d, String text, int w, int maxLines) {
        d.setFont("SansSerif", 0, 13);
        int maxTextW = w - 24;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        StringBuilder result = new StringBuilder();
        int lineCount = 0;
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (d.getTextWidth(candidate) > maxTextW && line.length() > 0) {
                result.append(line).append(" ");
                line = new StringBuilder(word);
                lineCount++;
                if (lineCount >= maxLines) return result.toString().trim();
            } else {
                line = new StringBuilder(candidate);
            }
        }
        result.append(line);
        return result.toString().trim();
    }

    /**
     * Blank prompts are ignored, and when IaApp.checkAndLaunch returns true nothing is sent. The
     * anonymous flag is captured before submitting so toggling Tab mid-request has no effect, and
     * the request runs on the shared executor while the UI shows "Processando...".
     */
    private void sendChatToAI(String prompt) {
        if (prompt == null || prompt.trim().isEmpty()) return;
        if (com.telrolin.app.ia.IaApp.checkAndLaunch(os)) return;
        aiLoading = true;
        aiLongResponseAvailable = false;
        aiResponse = "Processando...";
        needsRedraw = true;
        
        final boolean isAnon = aiAnonymous;
        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            com.telrolin.core.ai.AiChatService service = new com.telrolin.core.ai.AiChatService(os);
            service.setContextId("launcher");
            service.setAnonymous(isAnon);

            // Tells the model to reply with a [ROUTE:AppName] tag followed by the command for app
            // actions and to answer normally otherwise; the parsing below depends on that format.
            String sysPrompt = "Você é a IA da Tela Inicial do Aurora OS. Você atua como um roteador de intenções.\n" +
                    "Se o usuário pedir uma ação que deve ser tratada por um aplicativo específico (Finanças, Atividades, Calendário, Bloco de Notas, Arquivos, Cadastros, Calculadora, IDE C, Agentes, Paint, etc.), responda EXATAMENTE com a tag [ROUTE:NomeDoApp] comando.\n" +
                    "Exemplo 1: se o usuário disser 'gaste 50 reais com lanche', responda: [ROUTE:Finanças] gaste 50 reais com lanche\n" +
                    "Exemplo 2: se o usuário disser 'crie um evento amanhã', responda: [ROUTE:Calendário] crie um evento amanhã\n" +
                    "Se a pergunta for geral e não relacionada a ações em um app, responda normalmente ajudando o usuário.";
            
            service.setSystemPrompt(sysPrompt);
            
            com.telrolin.core.ai.AiResponse result = service.process(prompt);
            String fullText = result.fullText != null ? result.fullText : "";
            
            boolean routed = false;
            // Takes the name between "[ROUTE:" (7 characters) and the next "]", and the rest as
            // the command, e.g. "[ROUTE:Finanças] gaste 50 reais" gives "Finanças" and "gaste 50
            // reais". An unknown name falls back to the ordinary answer.
            if (fullText.contains("[ROUTE:")) {
                int start = fullText.indexOf("[ROUTE:");
                int end = fullText.indexOf("]", start);
                if (end != -1) {
                    String appName = fullText.substring(start + 7, end).trim();
                    String command = fullText.substring(end + 1).trim();
                    
                    com.telrolin.core.api.Application app = createApp(appName);
                    if (app != null) {
                        os.launchApplication(app);
                        // Only apps implementing AiActionReceiver get the command; others are
                        // still opened and a notification says they do not take direct commands.
                        if (app instanceof com.telrolin.core.api.AiActionReceiver) {
                            ((com.telrolin.core.api.AiActionReceiver) app).processAiCommand(command);
                        } else {
                            os.showNotification("IA do app " + appName + " não está pronta para comandos diretos.");
                        }
                        aiResponse = "Roteando para " + appName + "...";
                        routed = true;
                    }
                }
            }
            
            // A short text is shown in the bubble; the full answer is reached through the dialog
            // opened below.
            if (!routed) {
                aiResponse = (result.shortText != null && !result.shortText.isEmpty()) ? result.shortText : "Sem resposta.";
            }
            
            // These fields are written from the executor thread and picked up by the UI thread on
            // later passes, restarting the 10-second bubble timer.
            aiLongResponseAvailable = !routed && result.openDialog;
            aiLoading = false;
            aiResponseActive = true;
            aiResponseTime = System.currentTimeMillis();
            needsRedraw = true;
            
            // A requested dialog opens an image viewer when an image path came back, otherwise a
            // page built from the returned HTML file; both paths go through resolveStorageFilePath
            // first.
            if (!routed && result.openDialog && result.htmlPagePath != null && !result.htmlPagePath.isEmpty()) {
                String abs = com.telrolin.core.ai.AiChatService.resolveStorageFilePath(os.getStorage(), result.htmlPagePath);
                if (result.imagePath != null && !result.imagePath.isEmpty()) {
                    String absImg = com.telrolin.core.ai.AiChatService.resolveStorageFilePath(os.getStorage(), result.imagePath);
                    os.launchApplication(new com.telrolin.app.aiimageviewer.AiImageViewerApp(absImg));
                } else {
                    com.telrolin.app.encyclopedia.EncyclopediaApp encycApp = com.telrolin.app.encyclopedia.EncyclopediaApp.fromHtmlFile(abs);
                    os.launchApplication(encycApp);
                }
            }
        });
    }
}
