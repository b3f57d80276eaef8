/*
 * Lists the launcher's custom shortcuts and runs a four-step wizard (name, type, target, icon)
 * that creates or edits one. When built with a callback, it starts at the type step and hands back
 * a prefixed action string instead of saving anything. buildScreen wires one canvas so every frame
 * calls updateAll and then renderAll; both branch on the shared screen field, with update changing
 * state and render only reading it. A shortcut counts as custom when its name matches no entry of
 * LauncherApp's DEFAULT_APPS, and create, edit and delete all change LauncherApp.APPS in place
 * before calling LauncherApp.saveShortcuts. Targets come from free text, an agent list, App
 * Builder names read from schemas.csv, or a storage browser.
 */
package com.telrolin.app.shortcutcreator;

import com.telrolin.app.agents.AgentsApp;
import com.telrolin.app.launcher.LauncherApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.util.Log;
import com.telrolin.ui.widget.display.ListBox;
import com.telrolin.ui.widget.feedback.ConfirmDialog;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * All state lives in instance fields that persist between frames, so update and render agree only
 * because both read the same fields and use the same geometry constants.
 */
public class ShortcutCreatorApp implements Application {

    /**
     * Set in init; storage, notifications, saving and exiting all go through it, so no update or
     * render method may run before init.
     */
    private OperatingSystem os;

    /**
     * Captured once in init and used for the canvas size and for the panel position in updateAll;
     * renderAll uses the display's current size instead.
     */
    private int screenW, screenH;

    // ── Navigation mode ───────────────────────────────────────────────────────
    /**
     * -1=LISTA, 0=NOME, 1=TIPO, 2=DESTINO, 3=ÍCONE
     */
    private static final int SCREEN_LIST = -1;
    /**
     * The wizard steps are consecutive from 0 to 3, so ESC can go back by decrementing screen and
     * renderWizard can pass screen straight to the stepper; SCREEN_LIST sits just below them at
     * -1.
     */
    private static final int SCREEN_NAME = 0;
    private static final int SCREEN_TYPE = 1;
    private static final int SCREEN_TARGET = 2;
    private static final int SCREEN_ICON = 3;

    /**
     * Read by both updateAll and renderAll on every frame to choose the list screen or a wizard
     * step.
     */
    private int screen = SCREEN_LIST;

    // ── List mode UI components ───────────────────────────────────────────────
    private int listSelectedIdx = 0;    // índice selecionado na lista
    /**
     * Index of the first visible row, not a pixel offset; it is multiplied by LIST_ITEM_H when
     * handed to the list box and clamped to 0..max(0, total - LIST_VISIBLE), so 10 shortcuts give
     * 0..6.
     */
    private int listScrollY = 0;
    /**
     * Row height in pixels, shared by the list box rows, its pixel scroll offset and its total
     * height of 4 * 28 + 4 = 116.
     */
    private static final int LIST_ITEM_H = 28;
    private static final int LIST_VISIBLE = 4;    // itens visíveis na lista

    // ── Shortcut management ───────────────────────────────────────────────────
    private boolean editMode = false;
    /**
     * Position of the edited entry in the full APPS list, not in the filtered custom list; finish
     * updates in place only while this is within the bounds of APPS and adds a new entry
     * otherwise.
     */
    private int editOriginalIdx = -1;   // index in LauncherApp.APPS

    // ── Wizard fields ─────────────────────────────────────────────────────────
    private String name = "";
    /**
     * Index into options; its order must match both the type switch in updateWizard and the
     * reverse mapping in startEditWizard.
     */
    private int typeChoice = 0;
    private String[] options = {"Pasta", "Arquivo", "Link", "C (App)", "Agente IA", "App Builder"};
    /**
     * Type code string such as FOLDER or LINK, set when the type step is confirmed or copied from
     * an edited entry; it decides which target picker is shown and which prefix the callback gets.
     */
    private String type = "";
    private String target = "";
    private String iconStr = "";

    // ── List mode controls ────────────────────────────────────────────────────
    private final Button btnNew = new Button();
    private final Button btnEdit = new Button();
    private final Button btnDel = new Button();

    // ── Shortcut list box ─────────────────────────────────────────────────────
    private final ListBox shortcutListBox = new ListBox();

    {
        // SelectionIndex is treated as one-based everywhere here: 0 is written when the list is
        // empty and listSelectedIdx + 1 otherwise, so picking subtracts one to get back the
        // zero-based index into the custom list.
        shortcutListBox.ItemHeight = LIST_ITEM_H;
        shortcutListBox.FontSize = 11;
        shortcutListBox.onAfterPicking = () -> {
            listSelectedIdx = shortcutListBox.SelectionIndex - 1;
        };
    }

    // ── Agent picker (for AGENT target type) ──────────────────────────────────
    private int targetAgentIdx = 0;
    /**
     * Null until the AGENT type is confirmed, then reloaded from AgentsApp each time that type is
     * confirmed again.
     */
    private List<AgentsApp.CustomAgent> agentsCache = null;

    // ── App Builder Picker ────────────────────────────────────────────────────
    private int targetCAppIdx = 0;
    /**
     * App Builder names with duplicates removed, in file order; rebuilt by loadCApps each time the
     * APP_BUILDER type is confirmed.
     */
    private List<String> cAppsCache = null;

    // ── File/folder browser ───────────────────────────────────────────────────
    private String sandboxCurrentPath = "USUARIO";

    /**
     * Entries of the current folder as shown in the browser, possibly led by ".." and the
     * select-this-folder entry; null until the first load.
     */
    private List<String> sandboxEntries = null;
    /**
     * sandboxSelIdx indexes sandboxEntries; sandboxScroll is the first of the six visible rows.
     */
    private int sandboxSelIdx = 0;
    private int sandboxScroll = 0;
    /**
     * Pressed state from the previous frame, used so that holding the button down counts as a
     * single click.
     */
    private boolean wasMousePressed = false;

    // ── Confirmation dialogs ──────────────────────────────────────────────────
    private boolean showDeleteConfirm = false;

    // ── Text input box for wizard screens ──────────────────────────────────────
    private final TextField inputField = new TextField(0, 0, 0, 0);

    private com.telrolin.ui.widget.core.Screen uiScreen;

    // ── Callback para seleção de ação externa
    public Consumer<String> onActionPicked = null;

    public ShortcutCreatorApp() {
    }

    /**
     * Passing a callback here selects picker mode; the no-argument constructor leaves it null for
     * normal shortcut management.
     */
    public ShortcutCreatorApp(Consumer<String> onActionPicked) {
        this.onActionPicked = onActionPicked;
    }

    @Override
    public com.telrolin.ui.widget.core.Screen getScreen() {
        // Returns null until init has run buildScreen.
        return uiScreen;
    }

    /**
     * The canvas is the only component; its onRender and onUpdate hooks point at renderAll and
     * updateAll, so all drawing and input pass through those two methods.
     */
    private void buildScreen() {
        int W = screenW;
        int H = screenH;

        uiScreen = new com.telrolin.ui.widget.core.Screen();
        uiScreen.Title = "Atalhos";
        uiScreen.TitleVisible = false;
        uiScreen.BackgroundColor = null;
        uiScreen.Width = W;
        uiScreen.Height = H;
        ShortcutCreatorCanvas canvas = new ShortcutCreatorCanvas(0, 58, W, H - 58);
        canvas.onRender = this::renderAll;
        canvas.onUpdate = this::updateAll;
        uiScreen.addComponent(canvas, 0, 0);
    }

    @Override
    public void init(OperatingSystem os) {
        // Keeps the OS handle and screen size before any state that depends on them is used.
        this.os = os;
        screenW = os.getDisplay().getWidth();
        screenH = os.getDisplay().getHeight();
        // Picker mode skips both the list and the name step and opens on the type grid; edit mode
        // is cleared so finish cannot overwrite an existing entry.
        if (onActionPicked != null) {
            screen = SCREEN_TYPE;
            editMode = false;
        } else {
            screen = SCREEN_LIST;
        }
        // List selection, scroll and the delete dialog are reset on every launch, while wizard
        // fields keep whatever they held before.
        listSelectedIdx = 0;
        listScrollY = 0;
        showDeleteConfirm = false;

        // Built last so that getScreen returns a screen sized to the values just read.
        buildScreen();
    }

    // ── Helper: determine which APPS entries are default ──────────────────────

    private boolean isDefaultApp(LauncherApp.AppEntry app) {
        // Compare by name against DEFAULT_APPS
        try {
            java.lang.reflect.Field f = LauncherApp.class.getDeclaredField("DEFAULT_APPS");
            f.setAccessible(true);
            LauncherApp.AppEntry[] defs = (LauncherApp.AppEntry[]) f.get(null);
            for (LauncherApp.AppEntry d : defs) {
                if (d.name.equals(app.name)) return true;
            }
        } catch (Exception e) {
            Log.warn("ShortcutCreatorApp", "Failed to inspect default apps via reflection", e);
        }
        return false;
    }

    /**
     * Builds a fresh list on each call, in APPS order, so listSelectedIdx always indexes this
     * filtered list rather than APPS itself.
     */
    private List<LauncherApp.AppEntry> getCustomShortcuts() {
        List<LauncherApp.AppEntry> list = new ArrayList<>();
        for (LauncherApp.AppEntry app : LauncherApp.APPS) {
            if (!isDefaultApp(app)) list.add(app);
        }
        return list;
    }

    /**
     * Reads AuroraApps/schemas.csv in the user documents folder and takes as the app name the text
     * before the first ";;" and then before the first "|". For example "Notes|x;;..." yields
     * "Notes". A missing file leaves an empty list, and a read error keeps the names gathered up
     * to that point.
     */
    private void loadCApps() {
        cAppsCache = new ArrayList<>();
        File schemaFile = new File(com.telrolin.core.engine.AuroraSandbox.getUserDocumentsDir().toFile(), "AuroraApps/schemas.csv");
        if (!schemaFile.exists()) return;

        // Remove duplicatas mantendo a ordem de leitura
        java.util.Map<String, Boolean> appMap = new java.util.LinkedHashMap<>();
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(schemaFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped so they never add an empty name.
                if (line.trim().isEmpty()) continue;
                String[] parts = line.split(";;");
                String appName = parts[0];
                if (appName.contains("|")) {
                    appName = appName.split("\\|")[0];
                }
                if (!appMap.containsKey(appName)) {
                    appMap.put(appName, true);
                    cAppsCache.add(appName);
                }
            }
        } catch (Exception e) {
            Log.warn("ShortcutCreatorApp", "Failed to read schemas.csv for App Builder list", e);
        }
    }

    /**
     * Walks currentDir depth-first and collects every file ending in ".c", compared
     * case-insensitively, as a path relative to currentDir. For example root/a/b.c becomes
     * "a/b.c". Folders are descended into and never added themselves.
     */
    private void loadAllCFiles(String currentDir, String relativePath, List<String> result) {
        String fullDir = currentDir;
        if (!relativePath.isEmpty()) fullDir += "/" + relativePath;
        // A null listing, for example for a missing folder, adds nothing.
        List<String> children = os.getStorage().listDirectory(fullDir);
        if (children != null) {
            for (String c : children) {
                String childFull = fullDir + "/" + c;
                String childRel = relativePath.isEmpty() ? c : relativePath + "/" + c;
                if (os.getStorage().isDirectory(childFull)) {
                    loadAllCFiles(currentDir, childRel, result);
                } else if (c.toLowerCase().endsWith(".c")) {
                    result.add(childRel);
                }
            }
        }
    }

    // ── File browser helpers ──────────────────────────────────────────────────
    private void loadSandboxDir() {
        sandboxEntries = new ArrayList<>();
        // The C type ignores the current path, resets it to a fixed root and fills the list with
        // the flattened relative .c paths, with no ".." or folders, so every entry is a file under
        // that root.
        if ("C".equals(type)) {
            sandboxCurrentPath = "USUARIO/APP.H";
            loadAllCFiles(sandboxCurrentPath, "", sandboxEntries);
            sandboxSelIdx = 0;
            sandboxScroll = 0;
            return;
        }
        // Both root names get no ".." entry, so the browser cannot climb above them.
        if (!sandboxCurrentPath.equals("USUARIO") && !sandboxCurrentPath.equals("sandbox/user")) {
            sandboxEntries.add("..");
        }
        // Se o tipo for FOLDER, adicionar opção especial no topo
        if ("FOLDER".equals(type)) {
            sandboxEntries.add("[Selecionar esta pasta]");
        }
        List<String> children = os.getStorage().listDirectory(sandboxCurrentPath);
        if (children != null) {
            // Folders sort before files and names compare case-insensitively within each group;
            // the comparator asks storage whether each name is a folder on every comparison.
            Collections.sort(children, (a, b) -> {
                boolean da = os.getStorage().isDirectory(sandboxCurrentPath + "/" + a);
                boolean db = os.getStorage().isDirectory(sandboxCurrentPath + "/" + b);
                if (da && !db) return -1; // Pastas primeiro
                if (!da && db) return 1;
                return a.compareToIgnoreCase(b);
            });
            sandboxEntries.addAll(children);
        }
        sandboxSelIdx = 0;
        sandboxScroll = 0;
    }

    /**
     * Returns null when nothing valid is selected or the selection is ".."; any other entry,
     * including the select-folder entry, is joined onto the current path.
     */
    private String sandboxSelectedAbsPath() {
        if (sandboxEntries == null || sandboxSelIdx < 0 || sandboxSelIdx >= sandboxEntries.size())
            return null;
        String entry = sandboxEntries.get(sandboxSelIdx);
        if ("..".equals(entry)) return null;
        return sandboxCurrentPath + "/" + entry;
    }

    /**
     * True only when a path is selected and storage reports it as a folder.
     */
    private boolean sandboxSelectedIsDir() {
        String path = sandboxSelectedAbsPath();
        return path != null && os.getStorage().isDirectory(path);
    }

    // ── Update ────────────────────────────────────────────────────────────────
    private void updateAll(Input in) {
        int key = in.getNextKey();
        char ch = in.getNextChar();
        int mx = in.getMouseX(), my = in.getMouseY();
        boolean isMousePressed = in.isMousePressed();
        // True only on the first frame of a press.
        boolean mouseClicked = isMousePressed && !wasMousePressed;
        wasMousePressed = isMousePressed;

        int panelW = 380;
        int panelH = 210;
        int panelX = (screenW - panelW) / 2;
        int panelY = (screenH - panelH) / 2;

        // ESC handling
        if (key == 27) { // ESC
            if (showDeleteConfirm) {
                showDeleteConfirm = false;
            } else if (screen == SCREEN_LIST) {
                os.exitCurrentApplication();
            } else if (screen == SCREEN_NAME) {
                // Returning from the name step keeps the list selection so the same row is still
                // highlighted.
                screen = SCREEN_LIST;
                // Não reseta listSelectedIdx!
            } else {
                // Relies on the consecutive step numbers: TARGET goes back to TYPE and ICON goes
                // back to TARGET.
                screen--;
            }
            // In picker mode the type step is the first step, so backing out of it ends the app.
            if (onActionPicked != null && screen < SCREEN_TYPE) os.exitCurrentApplication();
            return;
        }

        if (screen == SCREEN_LIST) {
            updateListScreen(key, ch, mx, my, mouseClicked, in, panelX, panelY, panelW, panelH);
        } else {
            updateWizard(key, ch, mx, my, mouseClicked, in, panelX, panelY, panelW, panelH);
        }
    }

    /**
     * Recomputes the custom list each frame so the indexes always match what renderListScreen
     * draws.
     */
    private void updateListScreen(int key, char ch, int mx, int my,
                                  boolean mouseClicked, Input in,
                                  int panelX, int panelY, int panelW, int panelH) {
        List<LauncherApp.AppEntry> customs = getCustomShortcuts();

        // Delete confirmation interactions
        if (showDeleteConfirm) {
            // ENTER or a y, Y, s or S key confirms; the dialog returns early so no other list
            // input is processed that frame.
            if (key == 10 || ch == 'y' || ch == 'Y' || ch == 's' || ch == 'S') {
                performDelete(customs);
                showDeleteConfirm = false;
            }
            if (mouseClicked) {
                // The dialog is rebuilt with the same geometry used to draw it, which keeps its
                // button hit tests aligned with the rendered buttons.
                var dialog = buildDeleteConfirmDialog(panelX, panelY, panelW, panelH);
                if (dialog.confirmButton.contains(mx, my)) {
                    performDelete(customs);
                    showDeleteConfirm = false;
                } else if (dialog.cancelButton.contains(mx, my)) {
                    showDeleteConfirm = false;
                }
            }
            return;
        }

        int total = customs.size();

        // ── Move selection by arrows ───────────────────────────────────────────
        // A barra de rolagem contínua é atualizada ao rolar o mouse (getMouseScroll)
        int scroll = in.getMouseScroll();
        // The wheel moves the view, not the selection; with 6 shortcuts the scroll is held between
        // 0 and 2.
        if (scroll != 0) {
            listScrollY = Math.max(0, Math.min(Math.max(0, total - LIST_VISIBLE), listScrollY + scroll));
        }

        // UP and DOWN move the selection and pull the view along so the selected row stays among
        // the four visible rows.
        if (key == 38) { // UP
            listSelectedIdx = Math.max(0, listSelectedIdx - 1);
            if (listSelectedIdx < listScrollY) listScrollY = listSelectedIdx;
        }
        else if (key == 40) { // DOWN
            listSelectedIdx = Math.min(Math.max(0, total - 1), listSelectedIdx + 1);
            if (listSelectedIdx >= listScrollY + LIST_VISIBLE)
                listScrollY = listSelectedIdx - LIST_VISIBLE + 1;
        }

        // ── Boutons Novo / Editar / Excluir ────────────────────────────────────
        int btnY = panelY + panelH - 36;
        int btnH = 26;
        int btnW = 80;
        int btnNew = panelX + 20;
        int btnEdit = panelX + 20 + btnW + 8;
        int btnDel = panelX + 20 + (btnW + 8) * 2;

        // Atualiza o container
        shortcutListBox.Left = panelX + 12;
        shortcutListBox.Top = panelY + 34;
        shortcutListBox.Width = panelW - 24;
        shortcutListBox.Height = LIST_VISIBLE * LIST_ITEM_H + 4;
        shortcutListBox.scrollOffset = listScrollY * LIST_ITEM_H; // Sincroniza barra visual

        shortcutListBox.Elements.clear();
        for (LauncherApp.AppEntry app : customs) {
            String label = app.name + "  [" + app.type + "]";
            shortcutListBox.Elements.add(label);
        }
        shortcutListBox.SelectionIndex = total > 0 ? listSelectedIdx + 1 : 0;

        // Despacha inputs para a lista
        shortcutListBox.handleInput(in);

        // Sincroniza de volta a seleção e limites
        if (total > 0) {
            // Pulls the selection back into range after picking, for example after the list
            // shrinks.
            listSelectedIdx = Math.max(0, Math.min(listSelectedIdx, total - 1));
        }

        // Handle button clicks
        if (mouseClicked) {
            // Only the button row's y band is tested first; Edit and Delete react only when at
            // least one shortcut exists, matching their disabled look.
            if (my >= btnY && my <= btnY + btnH) {
                if (mx >= btnNew && mx <= btnNew + btnW) {
                    startNewWizard();
                    return;
                }
                if (mx >= btnEdit && mx <= btnEdit + btnW && total > 0) {
                    startEditWizard(customs);
                    return;
                }
                if (mx >= btnDel && mx <= btnDel + btnW && total > 0) {
                    showDeleteConfirm = true;
                    return;
                }
            }
        }

        // Keyboard shortcuts
        if (ch == 'n' || ch == 'N') {
            startNewWizard();
            return;
        }
        if ((ch == 'e' || ch == 'E') && total > 0) {
            startEditWizard(customs);
            return;
        }
        // Key 8 also opens the delete dialog; this branch does not return, so the ENTER check
        // below still runs in the same frame.
        if ((ch == 'd' || ch == 'D' || key == 8) && total > 0) { // 'd' or BACKSPACE
            showDeleteConfirm = true;
        }
        // ENTER opens the selected shortcut for editing.
        if (key == 10 && total > 0) { // ENTER = edit
            startEditWizard(customs);
        }
    }

    /**
     * Clears every wizard field so nothing carries over from a previous edit, and marks the result
     * as a new entry.
     */
    private void startNewWizard() {
        editMode = false;
        editOriginalIdx = -1;
        name = "";
        typeChoice = 0;
        type = "";
        target = "";
        iconStr = "";
        screen = SCREEN_NAME;
    }

    /**
     * Copies the selected entry into the wizard fields and records its position in APPS via
     * indexOf, which matches by equals. Known type codes map back to their option index; an
     * unknown code highlights the LINK option but keeps the original code in type, so the target
     * step and finish use that code unchanged.
     */
    private void startEditWizard(List<LauncherApp.AppEntry> customs) {
        if (customs.isEmpty()) return;
        listSelectedIdx = Math.max(0, Math.min(listSelectedIdx, customs.size() - 1));
        LauncherApp.AppEntry app = customs.get(listSelectedIdx);

        editMode = true;
        editOriginalIdx = LauncherApp.APPS.indexOf(app);

        name = app.name;
        target = app.target;
        iconStr = app.icon;

        switch (app.type) {
            case "FOLDER":
                typeChoice = 0;
                break;
            case "FILE":
                typeChoice = 1;
                break;
            case "LINK":
                typeChoice = 2;
                break;
            case "C":
                typeChoice = 3;
                break;
            case "AGENT":
                typeChoice = 4;
                break;
            case "APP_BUILDER":
                typeChoice = 5;
                break;
            default:
                typeChoice = 2;
                break;
        }
        type = app.type;
        screen = SCREEN_NAME;
    }

    /**
     * Removes the selected entry from APPS by object, saves and notifies, then moves the selection
     * up one row and clamps the scroll against the shorter list; deleting the first row leaves the
     * selection at 0.
     */
    private void performDelete(List<LauncherApp.AppEntry> customs) {
        if (customs.isEmpty()) return;
        listSelectedIdx = Math.max(0, Math.min(listSelectedIdx, customs.size() - 1));
        LauncherApp.AppEntry app = customs.get(listSelectedIdx);
        LauncherApp.APPS.remove(app);
        LauncherApp.saveShortcuts(os);
        os.showNotification("Atalho '" + app.name + "' excluído.");
        // Adjust selection
        listSelectedIdx = Math.max(0, listSelectedIdx - 1);
        listScrollY = Math.max(0, Math.min(listScrollY, Math.max(0, getCustomShortcuts().size() - LIST_VISIBLE)));
    }

    private void updateWizard(int key, char ch, int mx, int my, boolean mouseClicked,
                              Input in, int panelX, int panelY, int panelW, int panelH) {
        // Name step: backspace removes the last char, printable chars are appended, and ENTER
        // advances only when the name is not blank. The printable test comes before the ENTER
        // test, and a char of 10 fails it, so ENTER falls through to the advance check.
        if (screen == SCREEN_NAME) {
            if (key == 8 && name.length() > 0)
                name = name.substring(0, name.length() - 1);
            else if (ch >= 32 && ch != 127 && !Character.isISOControl(ch))
                name += ch;
            else if (key == 10 && !name.trim().isEmpty())
                screen = SCREEN_TYPE;
        }
        else if (screen == SCREEN_TYPE) {
            // Options are laid out in two columns 170 apart and rows 38 apart; option 3, for
            // example, sits at column 1, row 1, so at panelX + 190 and panelY + 113. A click picks
            // the option and is turned into ENTER so it confirms at once.
            if (mouseClicked) {
                for (int i = 0; i < options.length; i++) {
                    int cx = panelX + 20 + (i % 2) * 170;
                    int cy = panelY + 75 + (i / 2) * 38;
                    if (mx >= cx && mx <= cx + 160 && my >= cy && my <= cy + 28) {
                        typeChoice = i;
                        key = 10;
                    }
                }
            }
            // Arrow keys wrap around, so LEFT from option 0 goes to option 5.
            if (key == 37 || key == 38)
                typeChoice = (typeChoice - 1 + options.length) % options.length; // LEFT/UP
            if (key == 39 || key == 40)
                typeChoice = (typeChoice + 1) % options.length;                  // RIGHT/DOWN
            // Confirming maps the choice to a type code and prepares the data the target step
            // needs before switching to it.
            if (key == 10) {
                switch (typeChoice) {
                    case 0:
                        type = "FOLDER";
                        break;
                    case 1:
                        type = "FILE";
                        break;
                    case 2:
                        type = "LINK";
                        break;
                    case 3:
                        type = "C";
                        break;
                    case 4:
                        type = "AGENT";
                        break;
                    case 5:
                        type = "APP_BUILDER";
                        break;
                }
                if ("AGENT".equals(type)) {
                    agentsCache = AgentsApp.loadCustomAgents(os);
                    targetAgentIdx = 0;
                } else if ("APP_BUILDER".equals(type)) {
                    loadCApps();
                    targetCAppIdx = 0;
                } else if ("FILE".equals(type) || "FOLDER".equals(type) || "C".equals(type)) {
                    // The browser restarts at the user root, which is created first so listing it
                    // finds a folder; for C, loadSandboxDir then moves to its own fixed root.
                    sandboxCurrentPath = "USUARIO";
                    os.getStorage().createDirectory(sandboxCurrentPath);
                    loadSandboxDir();
                }
                screen = SCREEN_TARGET;
            }
        }
        else if (screen == SCREEN_TARGET) {
            // Agents, App Builder apps and the storage types each have their own picker; anything
            // else, LINK included, takes the target as free text.
            if ("AGENT".equals(type)) {
                updateAgentPicker(key, mx, my, mouseClicked, panelX, panelY, panelW);
            } else if ("APP_BUILDER".equals(type)) {
                updateCAppPicker(key, mx, my, mouseClicked, panelX, panelY, panelW);
            } else if ("FILE".equals(type) || "FOLDER".equals(type) || "C".equals(type)) {
                updateSandboxBrowser(key, mx, my, mouseClicked, in, panelX, panelY, panelW);
            } else {
                if (key == 8 && target.length() > 0)
                    target = target.substring(0, target.length() - 1);
                else if (ch >= 32 && ch != 127 && !Character.isISOControl(ch))
                    target += ch;
                else if (key == 10 && !target.trim().isEmpty())
                    screen = SCREEN_ICON;
            }

            if (screen == SCREEN_ICON && onActionPicked != null) {
                String actionStr = target;
                if ("FOLDER".equals(type)) actionStr = "folder://" + target;
                else if ("FILE".equals(type)) actionStr = "file://" + target;
                else if ("C".equals(type)) actionStr = "c://" + target;
                else if ("AGENT".equals(type)) actionStr = "agent://" + target;
                else if ("LINK".equals(type)) actionStr = "link://" + target;
                else if ("APP_BUILDER".equals(type)) actionStr = "app://" + target;
                
                onActionPicked.accept(actionStr);
                os.exitCurrentApplication();
                return;
            }
        }
        else if (screen == SCREEN_ICON) {
            // Icon step: same editing rules as the name step. ENTER on a blank value uses a fixed
            // default string, otherwise only the first two UTF-16 chars are kept, which holds one
            // surrogate-pair emoji or two letters, and finish saves the shortcut.
            if (key == 8 && iconStr.length() > 0)
                iconStr = iconStr.substring(0, iconStr.length() - 1);
            else if (ch >= 32 && ch != 127 && !Character.isISOControl(ch))
                iconStr += ch;
            else if (key == 10) {
                if (iconStr == null || iconStr.trim().isEmpty()) iconStr = "\u00e2\u0153\u00a8";
                else {
                    if (iconStr.length() > 2) iconStr = iconStr.substring(0, 2);
                }
                finish();
            }
        }
    }

    /**
     * With no agents, ENTER returns to the type step. Agents are shown in pages of three: startIdx
     * is the selected index rounded down to a multiple of 3, so index 4 shows agents 3 to 5, with
     * row i at panelY + 85 + i * 30. A click on a row selects it and confirms as ENTER.
     */
    private void updateAgentPicker(int key, int mx, int my, boolean mouseClicked,
                                   int panelX, int panelY, int panelW) {
        if (agentsCache == null || agentsCache.isEmpty()) {
            if (key == 10) screen = SCREEN_TYPE;
            return;
        }

        if (mouseClicked) {
            int visible = 3;
            int startIdx = (targetAgentIdx / visible) * visible;
            for (int i = 0; i < visible; i++) {
                int agentIdx = startIdx + i;
                if (agentIdx >= agentsCache.size()) break;
                int cx = panelX + 20;
                int cy = panelY + 85 + i * 30;
                if (mx >= cx && mx <= cx + panelW - 40 && my >= cy && my <= cy + 26) {
                    targetAgentIdx = agentIdx;
                    key = 10;
                }
            }
        }

        // UP or LEFT and DOWN or RIGHT wrap around the whole list, which moves the page along with
        // the selection.
        if (key == 38 || key == 37)
            targetAgentIdx = (targetAgentIdx - 1 + agentsCache.size()) % agentsCache.size();
        if (key == 40 || key == 39)
            targetAgentIdx = (targetAgentIdx + 1) % agentsCache.size();
        // The agent id becomes the target; the agent's name fills the shortcut name only when it
        // is empty, as happens in picker mode where the name step is skipped.
        if (key == 10) {
            target = agentsCache.get(targetAgentIdx).id;
            if (name.isEmpty()) name = agentsCache.get(targetAgentIdx).name;
            screen = SCREEN_ICON;
        }
    }

    /**
     * Same paging, wrapping and click handling as the agent picker, but over App Builder names,
     * and the chosen name becomes both the target and, when empty, the shortcut name.
     */
    private void updateCAppPicker(int key, int mx, int my, boolean mouseClicked,
                                  int panelX, int panelY, int panelW) {
        if (cAppsCache == null || cAppsCache.isEmpty()) {
            if (key == 10) screen = SCREEN_TYPE;
            return;
        }

        if (mouseClicked) {
            int visible = 3;
            int startIdx = (targetCAppIdx / visible) * visible;
            for (int i = 0; i < visible; i++) {
                int appIdx = startIdx + i;
                if (appIdx >= cAppsCache.size()) break;
                int cx = panelX + 20;
                int cy = panelY + 85 + i * 30;
                if (mx >= cx && mx <= cx + panelW - 40 && my >= cy && my <= cy + 26) {
                    targetCAppIdx = appIdx;
                    key = 10;
                }
            }
        }

        if (key == 38 || key == 37)
            targetCAppIdx = (targetCAppIdx - 1 + cAppsCache.size()) % cAppsCache.size();
        if (key == 40 || key == 39)
            targetCAppIdx = (targetCAppIdx + 1) % cAppsCache.size();
        if (key == 10) {
            target = cAppsCache.get(targetCAppIdx);
            if (name.isEmpty()) name = cAppsCache.get(targetCAppIdx);
            screen = SCREEN_ICON;
        }
    }

    /**
     * Six rows of 18 pixels start at panelY + 72. The click box for row i runs from cy - 12 to cy
     * + 6, the same rectangle renderSandboxBrowser highlights. A click selects the row and acts as
     * ENTER, so one click both selects and opens.
     */
    private void updateSandboxBrowser(int key, int mx, int my, boolean mouseClicked, Input in,
                                      int panelX, int panelY, int panelW) {
        if (sandboxEntries == null) loadSandboxDir();
        int total = sandboxEntries.size();
        int visibleItems = 6;

        // Suporte ao Mouse Wheel para o Browser de Pastas / Arquivos
        int scroll = in.getMouseScroll();
        // The wheel scroll is held between 0 and max(0, total - 6).
        if (scroll != 0) {
            sandboxScroll = Math.max(0, Math.min(Math.max(0, total - visibleItems), sandboxScroll + scroll));
        }

        // Detecção de clique no mouse para seleção nas listas
        if (mouseClicked) {
            for (int i = 0; i < visibleItems; i++) {
                int idx = sandboxScroll + i;
                if (idx >= total) break;
                int cx = panelX + 12;
                int cy = panelY + 72 + i * 18;
                if (mx >= cx && mx <= cx + panelW - 24 && my >= cy - 12 && my <= cy + 6) {
                    sandboxSelIdx = idx;
                    key = 10; // Clique simples aciona a seleção, como ENTER
                }
            }
        }

        // UP and DOWN move the selection and keep it inside the six visible rows.
        if (key == 38) {
            sandboxSelIdx = Math.max(0, sandboxSelIdx - 1);
            if (sandboxSelIdx < sandboxScroll) sandboxScroll = sandboxSelIdx;
        }
        if (key == 40) {
            sandboxSelIdx = Math.min(total - 1, sandboxSelIdx + 1);
            if (sandboxSelIdx >= sandboxScroll + visibleItems)
                sandboxScroll = sandboxSelIdx - visibleItems + 1;
        }

        // ENTER goes up on "..", picks the current folder on the select entry, opens a folder, or
        // picks a file for FILE and C; for FOLDER, a file entry does nothing.
        if (key == 10) { // ENTER = select / navigate into dir
            if (total == 0) return;
            sandboxSelIdx = Math.max(0, Math.min(sandboxSelIdx, total - 1));
            String selected = sandboxEntries.get(sandboxSelIdx);
            if ("..".equals(selected)) {
                // The parent is cut at the last slash only when that slash is past index 6, which
                // is just beyond "USUARIO": "USUARIO/docs/x" becomes "USUARIO/docs", and
                // "USUARIO/docs" becomes "USUARIO".
                int slash = sandboxCurrentPath.lastIndexOf('/');
                if (slash > 6) sandboxCurrentPath = sandboxCurrentPath.substring(0, slash);
                else sandboxCurrentPath = "USUARIO";
                loadSandboxDir();
            } else if ("[Selecionar esta pasta]".equals(selected)) {
                target = sandboxCurrentPath;
                // The folder icon is preset here so the icon step opens with it already filled in.
                iconStr = "\ud83d\udcc1";
                screen = SCREEN_ICON;
            } else {
                String fullPath = sandboxCurrentPath + "/" + selected;
                boolean isDir = os.getStorage().isDirectory(fullPath);
                if (isDir) {
                    sandboxCurrentPath = fullPath;
                    loadSandboxDir();
                } else if ("FILE".equals(type) || "C".equals(type)) {
                    target = fullPath;
                    String ltarget = target.toLowerCase();
                    // The target's extension, compared in lower case, picks a preset icon string
                    // per group of images, video, audio, text and C source, with a general file
                    // icon for everything else; the user can still change it in the icon step.
                    if (ltarget.endsWith(".png") || ltarget.endsWith(".jpg") || ltarget.endsWith(".jpeg")
                            || ltarget.endsWith(".gif") || ltarget.endsWith(".bmp")) {
                        iconStr = "\ud83d\uddbc\ufe0f";
                    } else if (ltarget.endsWith(".mp4") || ltarget.endsWith(".avi") || ltarget.endsWith(".mkv")
                            || ltarget.endsWith(".mov") || ltarget.endsWith(".flv")) {
                        iconStr = "\ud83c\udfac";
                    } else if (ltarget.endsWith(".mp3") || ltarget.endsWith(".wav") || ltarget.endsWith(".ogg")) {
                        iconStr = "\ud83c\udfb5";
                    } else if (ltarget.endsWith(".txt") || ltarget.endsWith(".md") || ltarget.endsWith(".csv")
                            || ltarget.endsWith(".log") || ltarget.endsWith(".sec")) {
                        iconStr = "\ud83d\udcdd";
                    } else if (ltarget.endsWith(".c") || ltarget.endsWith(".h")) {
                        iconStr = "\ud83d\udcbb";
                    } else {
                        iconStr = "\ud83d\udcc4";
                    }
                    screen = SCREEN_ICON;
                }
            }
        }
        // LEFT or backspace goes up one level unless already at the user root. For C,
        // loadSandboxDir puts the path back at its fixed root, so this only reloads the same list.
        if ((key == 37 || key == 8) && !sandboxCurrentPath.equals("USUARIO")) {
            int slash = sandboxCurrentPath.lastIndexOf('/');
            sandboxCurrentPath = (slash > 6) ? sandboxCurrentPath.substring(0, slash) : "USUARIO";
            loadSandboxDir();
        }
        // RIGHT opens the selected folder and does nothing for files or the two special entries,
        // so it never picks a target.
        if (key == 39 && total > 0) { // RIGHT arrow = enter dir
            sandboxSelIdx = Math.max(0, Math.min(sandboxSelIdx, total - 1));
            String selected = sandboxEntries.get(sandboxSelIdx);
            if (!"..".equals(selected) && !"[Selecionar esta pasta]".equals(selected)) {
                String fullPath = sandboxCurrentPath + "/" + selected;
                if (os.getStorage().isDirectory(fullPath)) {
                    sandboxCurrentPath = fullPath;
                    loadSandboxDir();
                }
            }
        }
    }

    // ── Finalize (create or edit shortcut) ───────────────────────────────────
    private void finish() {
        if (editMode && editOriginalIdx >= 0 && editOriginalIdx < LauncherApp.APPS.size()) {
            // Update existing
            LauncherApp.AppEntry existing = LauncherApp.APPS.get(editOriginalIdx);
            existing.name = name.trim();
            existing.type = type;
            existing.target = target.trim();
            existing.icon = iconStr;
        } else {
            // Create new
            int rTop = 100 + (int) (Math.random() * 155);
            int gTop = 100 + (int) (Math.random() * 155);
            int bTop = 100 + (int) (Math.random() * 155);
            int colorTop = (rTop << 16) | (gTop << 8) | bTop;
            int colorBot = (Math.max(0, rTop - 50) << 16) | (Math.max(0, gTop - 50) << 8) | Math.max(0, bTop - 50);
            LauncherApp.APPS.add(new LauncherApp.AppEntry(
                    name.trim(), colorTop, colorBot, iconStr, type, target.trim()));
        }

        // Saving happens in both cases; the notification uses the untrimmed name, and the app then
        // exits.
        LauncherApp.saveShortcuts(os);
        os.showNotification(editMode ? "Atalho '" + name + "' atualizado!" : "Atalho '" + name + "' criado!");
        os.exitCurrentApplication();
    }

    // ── Render ────────────────────────────────────────────────────────────────
    private void renderAll(Display d) {
        int W = d.getWidth();
        int H = d.getHeight();

        Panel overlay = new Panel(0, 0, W, H);
        overlay.alpha = 160;
        overlay.color = new int[]{0, 0, 0};
        overlay.render(d);

        int panelW = 380;
        int panelH = 210;
        int panelX = (W - panelW) / 2;
        int panelY = (H - panelH) / 2;

        Panel glass = new Panel(panelX, panelY, panelW, panelH);
        glass.radius = 18;
        glass.alpha = 240;
        glass.color = new int[]{25, 25, 30};
        glass.render(d);

        if (screen == SCREEN_LIST) {
            renderListScreen(d, panelX, panelY, panelW, panelH);
        } else {
            renderWizard(d, panelX, panelY, panelW, panelH);
        }
    }

    /**
     * Rebuilds the rows from the custom list each frame and shows a message instead of the list
     * box when there are none.
     */
    private void renderListScreen(Display d, int panelX, int panelY, int panelW, int panelH) {
        // Title
        String title = "⚙ Gerenciar Atalhos";
        com.telrolin.ui.widget.display.Label titleLbl = new com.telrolin.ui.widget.display.Label(panelX, panelY + 24, panelW, title);
        titleLbl.fontName = "SansSerif";
        titleLbl.fontStyle = Font.BOLD;
        titleLbl.fontSize = 13;
        titleLbl.color = new int[]{255, 255, 255};
        titleLbl.centered = true;
        titleLbl.render(d);

        // ── Render List Container ───────────────────────────────────────────
        List<LauncherApp.AppEntry> customs = getCustomShortcuts();
        int listX = panelX + 12;
        int listY = panelY + 34;
        int listW = panelW - 24;
        int listH = LIST_VISIBLE * LIST_ITEM_H;

        Panel listBg = new Panel(listX, listY, listW, listH + 4);
        listBg.radius = 8;
        listBg.bordered = false;
        listBg.color = new int[]{20, 20, 24};
        listBg.alpha = 180;
        listBg.render(d);

        if (customs.isEmpty()) {
            String msg = "Nenhum atalho personalizado.";
            com.telrolin.ui.widget.display.Label msgLbl = new com.telrolin.ui.widget.display.Label(listX, listY + (listH / 2), listW, msg);
            msgLbl.fontName = "SansSerif";
            msgLbl.fontStyle = Font.ITALIC;
            msgLbl.fontSize = 11;
            msgLbl.color = new int[]{140, 140, 145};
            msgLbl.centered = true;
            msgLbl.render(d);
        } else {
            shortcutListBox.Left = listX;
            shortcutListBox.Top = listY;
            shortcutListBox.Width = listW;
            shortcutListBox.Height = listH + 4;
            shortcutListBox.scrollOffset = listScrollY * LIST_ITEM_H;
            // One-based selection, matching the convention used in updateListScreen.
            shortcutListBox.SelectionIndex = listSelectedIdx + 1;

            shortcutListBox.Elements.clear();
            for (LauncherApp.AppEntry app : customs) {
                String label = app.name + "  [" + app.type + "]";
                // Rows longer than 38 chars are cut to 35 chars plus "...", which only affects
                // what is drawn; update fills the rows untruncated.
                if (label.length() > 38) label = label.substring(0, 35) + "...";
                shortcutListBox.Elements.add(label);
            }

            shortcutListBox.BackgroundColor = new int[]{20, 20, 24};
            shortcutListBox.TextColor = new int[]{200, 200, 205};
            shortcutListBox.SelectionColor = com.telrolin.ui.theme.Theme.ACCENT;
            shortcutListBox.SelectionTextColor = new int[]{255, 255, 255};

            shortcutListBox.render(d);

            // Scroll hint
            if (customs.size() > LIST_VISIBLE) {
                com.telrolin.ui.widget.display.Label scrollLbl = new com.telrolin.ui.widget.display.Label(listX + listW - 45, listY + listH + 4 - 4, 45, "\u00e2\u2013\u00b2\u00e2\u2013\u00bc rolar");
                scrollLbl.fontName = "SansSerif";
                scrollLbl.fontStyle = Font.PLAIN;
                scrollLbl.fontSize = 9;
                scrollLbl.color = new int[]{100, 100, 110};
                scrollLbl.render(d);
            }
        }

        // ── Render Botões de Ação ───────────────────────────────────────────
        int btnY = panelY + panelH - 36;
        int btnH = 26;
        int btnW = 80;
        int btnNew = panelX + 20;
        int btnEdit = panelX + 20 + btnW + 8;
        int btnDel = panelX + 20 + (btnW + 8) * 2;

        drawButton(d, btnNew, btnY, btnW, btnH, "➕ Novo", com.telrolin.ui.theme.Theme.ACCENT, true);
        drawButton(d, btnEdit, btnY, btnW, btnH, "✏️ Editar", new int[]{80, 160, 80}, !customs.isEmpty());
        drawButton(d, btnDel, btnY, btnW, btnH, "🗑 Excluir", new int[]{180, 60, 60}, !customs.isEmpty());

        // ── Render Dialog de Confirmação Genérico ───────────────────────────
        if (showDeleteConfirm) {
            renderDeleteConfirm(d, panelX, panelY, panelW, panelH);
        }
    }

    /**
     * Shared by drawing and hit testing so both use one rectangle: inset 30 on each side, 90 high,
     * its top 40 above the panel's middle, which for a 210-high panel is panelY + 65.
     */
    private ConfirmDialog buildDeleteConfirmDialog(int panelX, int panelY, int panelW, int panelH) {
        int dx = panelX + 30;
        int dy = panelY + (panelH / 2) - 40;
        int dw = panelW - 60;
        int dh = 90;
        return new ConfirmDialog(dx, dy, dw, dh, null, "Excluir este atalho?", "Sim", "Não");
    }

    private void renderDeleteConfirm(Display d, int panelX, int panelY, int panelW, int panelH) {
        ConfirmDialog dialog = buildDeleteConfirmDialog(panelX, panelY, panelW, panelH);
        dialog.render(d);
    }

    /**
     * Builds a throwaway Button each call; a disabled button gets fixed grey colours in place of
     * the passed colour.
     */
    private void drawButton(Display d, int x, int y, int w, int h, String label, int[] color, boolean enabled) {
        int[] bg = enabled ? color : new int[]{50, 50, 55};
        int[] fg = enabled ? new int[]{255, 255, 255} : new int[]{100, 100, 100};
        Button btn = new Button(x, y, w, h, label, bg, fg);
        btn.arc = 8;
        btn.fontSize = 10;
        btn.render(d);
    }

    /**
     * The title shows picker, edit or new mode, and the stepper index is screen itself, from 0 for
     * the name step to 3 for the icon step.
     */
    private void renderWizard(Display d, int panelX, int panelY, int panelW, int panelH) {
        String title = editMode ? "✏️ Editar Atalho" : "➕ Novo Atalho";
        if (onActionPicked != null) title = "🎯 Selecionar Alvo";
        com.telrolin.ui.widget.display.Label wLbl = new com.telrolin.ui.widget.display.Label(panelX, panelY + 24, panelW, title);
        wLbl.fontName = "SansSerif";
        wLbl.fontStyle = Font.BOLD;
        wLbl.fontSize = 13;
        wLbl.color = new int[]{255, 255, 255};
        wLbl.centered = true;
        wLbl.render(d);

        String[] stepNames = {"Nome", "Tipo", "Destino", "Ícone"};
        int stepIdx = screen;
        com.telrolin.ui.widget.feedback.StepperDots stepper = new com.telrolin.ui.widget.feedback.StepperDots(panelX + panelW / 2, panelY + 38, stepNames);
        stepper.currentStep = stepIdx;
        stepper.dotRadius = 5;
        stepper.dotGap = 40;
        stepper.labelSize = 9;
        stepper.render(d);

        if (screen == SCREEN_NAME) {
            com.telrolin.ui.widget.display.Label nameLbl = new com.telrolin.ui.widget.display.Label(panelX + 20, panelY + 70, panelW, "Nome do atalho:");
            nameLbl.fontName = "SansSerif";
            nameLbl.fontStyle = Font.PLAIN;
            nameLbl.fontSize = 11;
            nameLbl.color = new int[]{200, 200, 205};
            nameLbl.render(d);
            drawInput(d, panelX + 20, panelY + 78, panelW - 40, 28, name);
        } else if (screen == SCREEN_TYPE) {
            com.telrolin.ui.widget.display.Label typeLbl = new com.telrolin.ui.widget.display.Label(panelX + 20, panelY + 65, panelW, "Tipo de Atalho:");
            typeLbl.fontName = "SansSerif";
            typeLbl.fontStyle = Font.PLAIN;
            typeLbl.fontSize = 11;
            typeLbl.color = new int[]{200, 200, 205};
            typeLbl.render(d);
            // Same grid formula as the click test in updateWizard, so every drawn option matches
            // its hit box.
            for (int i = 0; i < options.length; i++) {
                int cx = panelX + 20 + (i % 2) * 170;
                int cy = panelY + 75 + (i / 2) * 38;
                boolean sel = (typeChoice == i);
                Button opt = new Button(cx, cy, 160, 28,
                        options[i],
                        sel ? com.telrolin.ui.theme.Theme.ACCENT : new int[]{55, 55, 60},
                        sel ? new int[]{255, 255, 255} : new int[]{190, 190, 195});
                opt.arc = 8;
                opt.fontSize = 11;
                opt.fontStyle = Font.PLAIN;
                opt.render(d);
            }
        } else if (screen == SCREEN_TARGET) {
            // Chooses the same pickers as updateWizard, by the same type checks.
            if ("AGENT".equals(type)) {
                renderAgentPicker(d, panelX, panelY, panelW, panelH);
            } else if ("APP_BUILDER".equals(type)) {
                renderCAppPicker(d, panelX, panelY, panelW, panelH);
            } else if ("FILE".equals(type) || "FOLDER".equals(type) || "C".equals(type)) {
                renderSandboxBrowser(d, panelX, panelY, panelW, panelH);
            } else {
                com.telrolin.ui.widget.display.Label trgLbl = new com.telrolin.ui.widget.display.Label(panelX + 20, panelY + 70, panelW, "URL ou caminho:");
                trgLbl.fontName = "SansSerif";
                trgLbl.fontStyle = Font.PLAIN;
                trgLbl.fontSize = 11;
                trgLbl.color = new int[]{200, 200, 205};
                trgLbl.render(d);
                drawInput(d, panelX + 20, panelY + 78, panelW - 40, 28, target);
            }
        } else if (screen == SCREEN_ICON) {
            com.telrolin.ui.widget.display.Label icnLbl = new com.telrolin.ui.widget.display.Label(panelX + 20, panelY + 70, panelW, "Ícone (emoji ou letra):");
            icnLbl.fontName = "SansSerif";
            icnLbl.fontStyle = Font.PLAIN;
            icnLbl.fontSize = 11;
            icnLbl.color = new int[]{200, 200, 205};
            icnLbl.render(d);
            drawInput(d, panelX + 20, panelY + 78, panelW - 40, 28, iconStr);
            // A large preview of the icon is drawn only when the icon field is not empty.
            if (!iconStr.isEmpty()) {
                com.telrolin.ui.widget.display.Label prwLbl = new com.telrolin.ui.widget.display.Label(panelX + panelW - 60, panelY + 150, 60, iconStr);
                prwLbl.fontName = "SansSerif";
                prwLbl.fontStyle = Font.PLAIN;
                prwLbl.fontSize = 28;
                prwLbl.color = new int[]{255, 255, 255};
                prwLbl.render(d);
            }
        }

        // The general key hint is drawn on every wizard step, below any step-specific hint.
        String hint = "ENTER=continuar  ESC=voltar";
        com.telrolin.ui.widget.display.Label hintLbl = new com.telrolin.ui.widget.display.Label(panelX, panelY + panelH - 8, panelW, hint);
        hintLbl.fontName = "SansSerif";
        hintLbl.fontStyle = Font.PLAIN;
        hintLbl.fontSize = 9;
        hintLbl.color = new int[]{100, 100, 110};
        hintLbl.centered = true;
        hintLbl.render(d);
    }

    /**
     * Uses the same three-row paging and row positions as updateAgentPicker so the highlighted row
     * is the one a click selects.
     */
    private void renderAgentPicker(Display d, int panelX, int panelY, int panelW, int panelH) {
        com.telrolin.ui.widget.display.Label pickerLbl = new com.telrolin.ui.widget.display.Label(panelX + 20, panelY + 70, panelW, "Selecione o Agente:");
        pickerLbl.fontName = "SansSerif";
        pickerLbl.fontStyle = Font.PLAIN;
        pickerLbl.fontSize = 11;
        pickerLbl.color = new int[]{200, 200, 205};
        pickerLbl.render(d);

        if (agentsCache == null || agentsCache.isEmpty()) {
            com.telrolin.ui.widget.display.Label errLbl = new com.telrolin.ui.widget.display.Label(panelX + 20, panelY + 95, panelW, "Nenhum agente disponível.");
            errLbl.fontName = "SansSerif";
            errLbl.fontStyle = Font.PLAIN;
            errLbl.fontSize = 11;
            errLbl.color = com.telrolin.ui.theme.Theme.RED;
            errLbl.render(d);
            return;
        }

        int visible = 3;
        int startIdx = (targetAgentIdx / visible) * visible;
        for (int i = 0; i < visible; i++) {
            int agentIdx = startIdx + i;
            if (agentIdx >= agentsCache.size()) break;
            boolean sel = (targetAgentIdx == agentIdx);
            int cy = panelY + 85 + i * 30;
            Button agentBtn = new Button(panelX + 20, cy, panelW - 40, 26,
                    agentsCache.get(agentIdx).name,
                    sel ? com.telrolin.ui.theme.Theme.ACCENT : new int[]{55, 55, 60},
                    sel ? new int[]{255, 255, 255} : new int[]{200, 200, 205});
            agentBtn.arc = 6;
            agentBtn.fontSize = 11;
            agentBtn.fontStyle = Font.PLAIN;
            agentBtn.render(d);
        }

        // The scroll hint appears only when there are more agents than fit on one page.
        if (agentsCache.size() > visible) {
            com.telrolin.ui.widget.display.Label scrollLbl = new com.telrolin.ui.widget.display.Label(panelX + panelW - 65, panelY + 85 + visible * 30, 45, "\u00e2\u2013\u00b2\u00e2\u2013\u00bc rolar");
            scrollLbl.fontName = "SansSerif";
            scrollLbl.fontStyle = Font.PLAIN;
            scrollLbl.fontSize = 9;
            scrollLbl.color = new int[]{100, 100, 110};
            scrollLbl.render(d);
        }
    }

    /**
     * Same layout as the agent picker, over the App Builder names.
     */
    private void renderCAppPicker(Display d, int panelX, int panelY, int panelW, int panelH) {
        com.telrolin.ui.widget.display.Label pickerLbl = new com.telrolin.ui.widget.display.Label(panelX + 20, panelY + 70, panelW, "Selecione o App Builder App:");
        pickerLbl.fontName = "SansSerif";
        pickerLbl.fontStyle = Font.PLAIN;
        pickerLbl.fontSize = 11;
        pickerLbl.color = new int[]{200, 200, 205};
        pickerLbl.render(d);

        if (cAppsCache == null || cAppsCache.isEmpty()) {
            com.telrolin.ui.widget.display.Label errLbl = new com.telrolin.ui.widget.display.Label(panelX + 20, panelY + 95, panelW, "Nenhum app disponível.");
            errLbl.fontName = "SansSerif";
            errLbl.fontStyle = Font.PLAIN;
            errLbl.fontSize = 11;
            errLbl.color = com.telrolin.ui.theme.Theme.RED;
            errLbl.render(d);
            return;
        }

        int visible = 3;
        int startIdx = (targetCAppIdx / visible) * visible;
        for (int i = 0; i < visible; i++) {
            int appIdx = startIdx + i;
            if (appIdx >= cAppsCache.size()) break;
            boolean sel = (targetCAppIdx == appIdx);
            int cy = panelY + 85 + i * 30;
            Button appBtn = new Button(panelX + 20, cy, panelW - 40, 26,
                    cAppsCache.get(appIdx),
                    sel ? com.telrolin.ui.theme.Theme.ACCENT : new int[]{55, 55, 60},
                    sel ? new int[]{255, 255, 255} : new int[]{200, 200, 205});
            appBtn.arc = 6;
            appBtn.fontSize = 11;
            appBtn.fontStyle = Font.PLAIN;
            appBtn.render(d);
        }

        if (cAppsCache.size() > visible) {
            com.telrolin.ui.widget.display.Label scrollLbl = new com.telrolin.ui.widget.display.Label(panelX + panelW - 65, panelY + 85 + visible * 30, 45, "\u00e2\u2013\u00b2\u00e2\u2013\u00bc rolar");
            scrollLbl.fontName = "SansSerif";
            scrollLbl.fontStyle = Font.PLAIN;
            scrollLbl.fontSize = 9;
            scrollLbl.color = new int[]{100, 100, 110};
            scrollLbl.render(d);
        }
    }

    /**
     * Draws nothing until the entries are loaded. The leading root of the path is replaced by a
     * display name, and a label longer than 40 chars keeps only its last 37 chars after "...".
     */
    private void renderSandboxBrowser(Display d, int panelX, int panelY, int panelW, int panelH) {
        if (sandboxEntries == null) return;
        String mapped = "Meus Arquivos";
        if (sandboxCurrentPath.startsWith("sandbox/user")) mapped = "Sandbox";
        String pathLabel = "\ud83d\udcc2 " + sandboxCurrentPath.replaceFirst("^(USUARIO|sandbox/user)", mapped);
        if (pathLabel.length() > 40) {
            pathLabel = "..." + pathLabel.substring(pathLabel.length() - 37);
        }
        com.telrolin.ui.widget.display.Label pathLbl = new com.telrolin.ui.widget.display.Label(panelX + 12, panelY + 56, panelW, pathLabel);
        pathLbl.fontName = "SansSerif";
        pathLbl.fontStyle = Font.PLAIN;
        pathLbl.fontSize = 10;
        pathLbl.color = new int[]{180, 180, 185};
        pathLbl.render(d);

        int visibleItems = 6;
        for (int i = 0; i < visibleItems; i++) {
            int idx = sandboxScroll + i;
            if (idx >= sandboxEntries.size()) break;
            String entry = sandboxEntries.get(idx);
            boolean sel = (idx == sandboxSelIdx);
            int cx = panelX + 12;
            int cy = panelY + 72 + i * 18;

            // The highlight spans cy - 12 to cy + 6, the same band updateSandboxBrowser tests for
            // clicks.
            if (sel) {
                Panel selBg = new Panel(cx, cy - 12, panelW - 24, 18);
                selBg.color = com.telrolin.ui.theme.Theme.ACCENT;
                selBg.radius = 4;
                selBg.bordered = false;
                selBg.render(d);
            }

            boolean isSelect = "[Selecionar esta pasta]".equals(entry);
            // ".." is always drawn as a folder; the select entry is never looked up in storage;
            // other entries are checked for each frame they are shown.
            boolean isDir = "..".equals(entry) || (!isSelect && os.getStorage().isDirectory(sandboxCurrentPath + "/" + entry));
            String label = isSelect ? "\u2705 " + entry : (isDir ? "\ud83d\udcc1 " : "\ud83d\udcc4 ") + entry;
            // Labels longer than 44 chars are cut to 41 chars plus "...".
            if (label.length() > 44) label = label.substring(0, 41) + "...";

            com.telrolin.ui.widget.display.Label fileLbl = new com.telrolin.ui.widget.display.Label(cx + 4, cy, panelW - 32, label);
            fileLbl.fontName = "SansSerif";
            fileLbl.fontStyle = Font.PLAIN;
            fileLbl.fontSize = 10;
            fileLbl.color = sel ? new int[]{255, 255, 255} : new int[]{200, 200, 205};
            fileLbl.render(d);
        }

        if (sandboxEntries.size() > visibleItems) {
            // The scroll hint appears only when there are more entries than the six visible rows.
            com.telrolin.ui.widget.display.Label scrollLbl = new com.telrolin.ui.widget.display.Label(panelX + panelW - 55, panelY + 72 + visibleItems * 18 - 8, 55, "\u00e2\u2013\u00b2\u00e2\u2013\u00bc rolar");
            scrollLbl.fontName = "SansSerif";
            scrollLbl.fontStyle = Font.PLAIN;
            scrollLbl.fontSize = 9;
            scrollLbl.color = new int[]{100, 100, 110};
            scrollLbl.render(d);
        }

        String hint = "ENTER=selecionar  \u2190=voltar  \u2192=entrar";
        com.telrolin.ui.widget.display.Label navLbl = new com.telrolin.ui.widget.display.Label(panelX, panelY + panelH - 22, panelW, hint);
        navLbl.fontName = "SansSerif";
        navLbl.fontStyle = Font.PLAIN;
        navLbl.fontSize = 9;
        navLbl.color = new int[]{100, 100, 110};
        navLbl.centered = true;
        navLbl.render(d);
    }

    /**
     * One TextField is moved, refilled and drawn for each call, so it shows whatever text is
     * passed without holding any input state of its own.
     */
    private void drawInput(Display d, int x, int y, int w, int h, String text) {
        inputField.x = x;
        inputField.y = y;
        inputField.w = w;
        inputField.h = h;
        inputField.value = text;
        inputField.render(d);
    }

    @Override
    public void onDestroy() {
    }
}
