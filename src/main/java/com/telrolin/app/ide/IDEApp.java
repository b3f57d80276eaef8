/*
 * Runs a small C IDE inside the host's widget screen, keeping one program as a list of text lines
 * that can be edited as text, edited as blocks, or run in a console tab. A tab bar, a row of icon
 * buttons and ESC handling drive all state changes. Each change ends in rebuildUI, which rebuilds
 * the screen's component stack and overlays from fields such as currentTab and the modal flags.
 * Text and blocks are synchronised only when the block tab is entered or left. Runs happen on a
 * daemon thread with a C interpreter whose output goes to the console tab, and a Swing panel can
 * be layered over the workspace for program graphics.
 */
package com.telrolin.app.ide;

import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.engine.CEngine;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.ListBox;
import com.telrolin.ui.widget.feedback.InputModal;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Spacer;
import com.telrolin.ui.widget.navigation.TabBar;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the launched application and as the receiver of AI commands routed to the IDE, so
 * its state is touched from the UI loop, the shared executor and the execution thread.
 */
public class IDEApp implements Application, AiActionReceiver {
    private Screen screen;
    private OperatingSystem os;

    /**
     * Storage path of the file last opened or saved; an empty string means the program is
     * untitled. Display, save and run code strip a leading "sandbox/" from it.
     */
    private String enderecoarquivo = "";
    /**
     * The program text, one entry per line. It is cleared and refilled in place or, in
     * parseBlocksToText, replaced outright; every such change is followed by textTab.setTextLines
     * so the text tab sees the current list.
     */
    private List<String> textLines = new ArrayList<>();

    /**
     * While true, rebuildUI installs fileListWidget as the overlay; it takes priority over the
     * save modal.
     */
    private boolean isFilePickerOpen = false;
    private ListBox fileListBox = new ListBox();

    /**
     * Selected tab: 0 is text, 1 is blocks, 2 is console. It is kept in step with
     * tabBar.activeIndex by hand wherever it is changed outside the tab bar callback.
     */
    private int currentTab = 0;
    /**
     * Thread of the latest run; older runs are only interrupted, never joined.
     */
    private Thread executionThread;
    /**
     * Incremented by each executeCode. A run thread compares its captured value with this, so only
     * the newest run prints its finish or error line. It is volatile because it is read from run
     * threads.
     */
    private volatile int runGeneration = 0;

    /**
     * Swing panel handed to the interpreter as its root container; null whenever no panel is
     * attached.
     */
    private javax.swing.JPanel graphicsPanel;
    /**
     * Listener that keeps graphicsPanel below the header; kept so detachGraphicsPanel can remove
     * it from the root panel.
     */
    private java.awt.event.ComponentAdapter graphicsPanelResizeAdapter;

    // ── Blocks ──────────────────────────────────────────────────────────────────
    private IdeBlockManager blockManager;
    /**
     * Text generated from the blocks right after parseTextToBlocks. When the block tab is left,
     * the blocks are converted again and compared with this. textLines is overwritten only if they
     * differ, so unedited blocks never replace the user's own text.
     */
    private String lastBlocksCodeSnapshot = "";

    // ── Tabs ─────────────────────────────────────────────────────────────────────
    private IdeTextTab textTab;
    private IdeBlockTab blockTab;
    private IdeConsoleTab consoleTab;
    private TabBar tabBar;

    // ── Top navigation bar buttons ────────────────────────────────────────────────
    private Button btnAbrir, btnGuardar, btnExcluir, btnAjuda, btnRodar, btnImportar, btnExportar, btnZoomIn, btnZoomOut;

    // ── Save Modal ────────────────────────────────────────────────────────────────
    private InputModal saveModal;
    private boolean isSaveModalOpen = false;

    // ── Consolidated Workspace Widget ────────────────────────────────────────────
    private Widget tabWorkspaceWidget;

    @Override public Screen getScreen() { return screen; }
 
    /**
     * Shows a preloader overlay, then asks the AI service on the shared executor and replaces the
     * overlay with an alert holding the reply. On an exception the overlay is cleared and the
     * error is logged. With no screen yet, nothing happens.
     */
    @Override
    public void processAiCommand(String command) {
        if (screen != null) {
            com.telrolin.ui.widget.feedback.PreloaderOverlay preloader = new com.telrolin.ui.widget.feedback.PreloaderOverlay("Processando IA", "A IDE está processando seu pedido...");
            this.screen.overlay = preloader;
            com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
                try {
                    com.telrolin.core.ai.AiChatService ai = new com.telrolin.core.ai.AiChatService(this.os);
                    ai.setAnonymous(true);
                    ai.setSystemPrompt("Você é o agente da IDE. Responda o que você faria em resposta ao comando do usuário. Se não for possível executar agora, explique que esta integração é simulada por enquanto.");
                    com.telrolin.core.ai.AiResponse resp = ai.process(command);
                    // A null response or null text becomes a fixed error message, so the alert
                    // always has something to show.
                    String text = resp != null && resp.fullText != null ? resp.fullText : "Erro na resposta da IA.";
                    
                    com.telrolin.ui.widget.feedback.AlertModalWidget alert = new com.telrolin.ui.widget.feedback.AlertModalWidget();
                    alert.Title = "Resultado IA (IDE)";
                    alert.Message = text;
                    alert.Visible = true;
                    // Dismissing the alert clears the overlay; nothing else refers to this alert.
                    alert.onOk = () -> { this.screen.overlay = null; };
                    this.screen.overlay = alert;
                } catch (Exception e) {
                    com.telrolin.core.util.Log.warn("AiAction", "AI processing failed", e);
                    this.screen.overlay = null;
                }
            });
        }
    }

    /**
     * Creates the long-lived widgets once: tab bar, buttons with their handlers, save modal,
     * workspace wrapper and file picker. rebuildUI only re-places them. The save modal's size
     * comes from the display size at this moment.
     */
    private void buildWidgets() {
        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        // Tab bar sits below the top-nav row (y=104, height=34)
        tabBar = new TabBar(60, 104, 320, 34);
        tabBar.addTab("Texto");
        tabBar.addTab("Blocos");
        tabBar.addTab("Console");
        tabBar.bgColor     = Theme.BG_SURFACE;
        tabBar.activeColor = Theme.ACCENT;
        tabBar.textInactive = Theme.TEXT_MUTED;
        tabBar.textActive   = Theme.TEXT_PRIMARY;
        // Synchronises before switching. Going 0→1 parses text into blocks. Going 1→2 converts
        // blocks back to text only if they differ from the snapshot, then runs the program.
        // Selecting the tab already shown does neither.
        tabBar.onTabSelected = idx -> {
            if (currentTab == 1 && idx != 1) {
                String currentBlocksCode = String.join("\n", IdeCompiler.parseBlocksToText(blockManager.getCurrentBlocks()));
                if (!currentBlocksCode.equals(lastBlocksCodeSnapshot)) parseBlocksToText();
            } else if (currentTab != 1 && idx == 1) {
                parseTextToBlocks();
            }
            // Assigned before executeCode is reached, so executeCode sees tab 2 and skips its own
            // block-to-text step; the snapshot comparison above has already decided that.
            currentTab = idx;
            if (currentTab == 0) {
                textTab.onTabSelected();
                setGraphicsPanelVisible(false);
            } else if (currentTab == 1) {
                blockTab.onTabSelected();
                setGraphicsPanelVisible(false);
            } else if (currentTab == 2) { consoleTab.onTabSelected(); executeCode(); }
            rebuildUI();
        };

        // ── Action Buttons (Modern Pillow style) ────────────────────────────────
        btnAbrir    = new Button(0, 0, 36, 32, "",  Theme.BG_ELEVATED, Theme.TEXT_PRIMARY);
        btnAbrir.iconName = "folder";
        
        btnGuardar  = new Button(0, 0, 36, 32, "",  Theme.BG_ELEVATED, Theme.TEXT_PRIMARY);
        btnGuardar.iconName = "save";
        
        btnExcluir  = new Button(0, 0, 36, 32, "",  Theme.BG_ELEVATED, Theme.TEXT_PRIMARY);
        btnExcluir.iconName = "trash";
        
        btnAjuda    = new Button(0, 0, 36, 32, "",  Theme.ACCENT, Theme.TEXT_PRIMARY);
        btnAjuda.iconName = "agent";
        
        btnImportar = new Button(0, 0, 36, 32, "",  Theme.BG_ELEVATED, Theme.TEXT_PRIMARY);
        btnImportar.iconName = "download";
        
        btnExportar = new Button(0, 0, 36, 32, "",  Theme.BG_ELEVATED, Theme.TEXT_PRIMARY);
        btnExportar.iconName = "upload";
        
        btnZoomIn   = new Button(0, 0, 36, 32, "",  Theme.BG_ELEVATED, Theme.TEXT_PRIMARY);
        btnZoomIn.iconName = "zoom_in";
        
        btnZoomOut  = new Button(0, 0, 36, 32, "",  Theme.BG_ELEVATED, Theme.TEXT_PRIMARY);
        btnZoomOut.iconName = "zoom_out";

        // Rodar button - prominent green
        btnRodar    = new Button(0, 0, 36, 32, "", Theme.GREEN, Theme.BG_BASE);
        btnRodar.iconName = "play";

        // The same shape, font and rounding are applied to all nine buttons.
        for (Button b : new Button[]{btnAbrir, btnGuardar, btnExcluir, btnAjuda, btnRodar, btnImportar, btnExportar, btnZoomIn, btnZoomOut}) {
            b.arc = 12;
            b.fontSize = 13;
            b.fontStyle = Font.BOLD;
        }

        // The file list is reloaded from storage on each open, so new files show up.
        btnAbrir.onClick = () -> { loadFileList(); isFilePickerOpen = true; rebuildUI(); };

        // Pre-fills the save modal with the current path, or "script.c" when untitled.
        // substring(8) drops the 8 characters of "sandbox/", so "sandbox/a.c" becomes "a.c".
        btnGuardar.onClick = () -> {
            String defaultName = enderecoarquivo.isEmpty() ? "script.c" : enderecoarquivo;
            if (defaultName.startsWith("sandbox/")) {
                defaultName = defaultName.substring(8);
            }
            saveModal.value = defaultName;
            isSaveModalOpen = true;
            rebuildUI();
        };

        // Deletes the stored file, if any, and then resets to a single empty line with a fresh
        // block manager. The block tab must be given the new manager, and the snapshot is cleared
        // so it matches the empty state.
        btnExcluir.onClick = () -> {
            if (!enderecoarquivo.isEmpty()) {
                os.getStorage().delete(enderecoarquivo);
                enderecoarquivo = "";
            }
            textLines.clear(); textLines.add("");
            lastBlocksCodeSnapshot = "";
            blockManager = new IdeBlockManager();
            if (textTab != null) textTab.setTextLines(textLines);
            if (blockTab != null) blockTab.setBlocks(blockManager);
            rebuildUI();
        };

        // Goes to the text tab and opens the AI composer. Because activeIndex is set directly
        // instead of through onTabSelected, this handler repeats that callback's work: it saves
        // edited blocks when leaving tab 1, or stops the run and removes graphics when leaving tab
        // 2.
        btnAjuda.onClick = () -> {
            if (currentTab == 1) {
                String currentBlocksCode = String.join("\n", IdeCompiler.parseBlocksToText(blockManager.getCurrentBlocks()));
                if (!currentBlocksCode.equals(lastBlocksCodeSnapshot)) parseBlocksToText();
            } else if (currentTab == 2) {
                if (executionThread != null && executionThread.isAlive()) executionThread.interrupt();
                detachGraphicsPanel();
            }
            currentTab = 0;
            tabBar.activeIndex = 0;
            textTab.onTabSelected();
            setGraphicsPanelVisible(false);
            textTab.openAiComposer();
            rebuildUI();
        };

        btnRodar.onClick = () -> executeCode();

        btnImportar.onClick = () -> openImport();

        btnExportar.onClick = () -> exportFileToHost();
        
        // Zoom affects only the text tab; on other tabs the click just rebuilds the UI.
        btnZoomIn.onClick = () -> { 
            if (currentTab == 0 && textTab != null) textTab.zoomIn(); 
            rebuildUI();
        };
        btnZoomOut.onClick = () -> { 
            if (currentTab == 0 && textTab != null) textTab.zoomOut(); 
            rebuildUI();
        };
        // ── Modals ──────────────────────────────────────────────────────────────
        saveModal = new InputModal("Digite o nome do arquivo para salvar:", "Aperte ENTER para confirmar, ESC para cancelar");
        // Covers the whole screen so it acts as a modal overlay.
        saveModal.Left = 0; saveModal.Top = 0;
        saveModal.Width  = W; saveModal.Height = H;
        saveModal.Visible = false;
        // Closes the modal before saving. An empty or blank name saves nothing. ".c" is appended
        // unless already present in any case, and a name with no "/" goes under "USUARIO/APP.H/".
        // For example, "teste" becomes "USUARIO/APP.H/teste.c", and "pasta/x.C" is kept as is.
        saveModal.onConfirm = () -> {
            String name = saveModal.value.trim();
            isSaveModalOpen = false;
            rebuildUI();
            if (!name.isEmpty()) {
                String path = name;
                if (!path.toLowerCase().endsWith(".c")) {
                    path += ".c";
                }
                if (!path.contains("/")) {
                    path = "USUARIO/APP.H/" + path;
                }
                saveFile(path);
            }
        };
        saveModal.onCancel = () -> {
            isSaveModalOpen = false;
            rebuildUI();
        };

        // ── Consolidated Workspace Chrome Wrapper ───────────────────────────────
        tabWorkspaceWidget = new Widget() {
            @Override public void render(Display d) {
                int W = d.getWidth(), H = d.getHeight();
                // Must equal the 144 used in handleInput below and in attachGraphicsPanel; it is
                // the sum of the row heights rebuildUI stacks above the workspace
                // (22+40+36+1+44+1).
                int topOffset = 144; // Status bar, header, tab row, button row and dividers
                if (currentTab == 0) {
                    textTab.render(d, 0, topOffset, W, H - topOffset);
                } else if (currentTab == 1) {
                    blockTab.render(d, 0, topOffset, W, H - topOffset);
                } else if (currentTab == 2) {
                    consoleTab.render(d, 0, topOffset, W, H - topOffset);
                }
            }
            // ESC is consumed here before the tab sees it and routed to goBack. The remaining
            // input is given to the active tab with the same workspace rectangle used for
            // rendering.
            @Override public void handleInput(Input in) { 
                if (in.consumeKey(KeyEvent.VK_ESCAPE)) { goBack(); return; }
                int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight(); 
                int topOffset = 144;
                if (currentTab == 0) {
                    textTab.update(in, 0, topOffset, W, H - topOffset); 
                } else if (currentTab == 1) {
                    blockTab.update(in, 0, topOffset, W, H - topOffset); 
                } else if (currentTab == 2) {
                    consoleTab.update(in, 0, topOffset, W, H - topOffset); 
                }
            }
        };

        // ── File Picker ──────────────────────────────────────────────────────────
        fileListWidget = new Widget() {
            // Draws a fresh 280×200 modal centered on the display and then the list box; the list
            // box's position is set in handleInput.
            @Override public void render(Display d) {
                int W = d.getWidth(), H = d.getHeight();
                Modal modal = new Modal(W, H, 280, 200, "Meus Códigos C");
                modal.render(d);
                fileListBox.render(d);
                modal.renderHint(d, "Usa as setinhas e Enter pra escolher");
            }
            // Places the list box inside the centered modal. For a display width of 800, mX =
            // (800−280)/2 = 260, so the list starts at x = 268. The key is taken with getNextKey
            // before the list box handles input, and ESC closes the picker without passing input
            // on.
            @Override public void handleInput(Input in) {
                int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight();
                int mX = (W - 280)/2, mY = (H - 200)/2;
                fileListBox.Left = mX + 8; fileListBox.Top = mY + 32; fileListBox.Width = 264; fileListBox.Height = 160;
                int key = in.getNextKey();
                if (key == KeyEvent.VK_ESCAPE) { isFilePickerOpen = false; rebuildUI(); return; }
                
                fileListBox.handleInput(in);
                
                // SelectionIndex is 1-based, with 0 meaning no selection. Up from 1 wraps to the
                // last entry: with 3 files, 1 goes to 3. Selection is kept equal to
                // Elements[SelectionIndex−1].
                if (key == KeyEvent.VK_UP) {
                    if (fileListBox.SelectionIndex > 1) {
                        fileListBox.SelectionIndex--;
                        fileListBox.Selection = fileListBox.Elements.get(fileListBox.SelectionIndex - 1);
                    } else if (fileListBox.Elements.size() > 0) {
                        fileListBox.SelectionIndex = fileListBox.Elements.size();
                        fileListBox.Selection = fileListBox.Elements.get(fileListBox.SelectionIndex - 1);
                    }
                } else if (key == KeyEvent.VK_DOWN) {
                    // Down from the last entry wraps back to 1; with an empty list nothing
                    // changes.
                    if (fileListBox.SelectionIndex < fileListBox.Elements.size()) {
                        fileListBox.SelectionIndex++;
                        fileListBox.Selection = fileListBox.Elements.get(fileListBox.SelectionIndex - 1);
                    } else if (fileListBox.Elements.size() > 0) {
                        fileListBox.SelectionIndex = 1;
                        fileListBox.Selection = fileListBox.Elements.get(fileListBox.SelectionIndex - 1);
                    }
                } else if (key == KeyEvent.VK_ENTER) {
                    // Enter picks only when something is selected; AfterPicking runs the callback
                    // set in loadFileList.
                    if (fileListBox.SelectionIndex > 0) fileListBox.AfterPicking();
                }
            }
        };
    }
    /**
     * Workspace-level overlay for choosing a file; it is built in buildWidgets and shown through
     * isFilePickerOpen.
     */
    private Widget fileListWidget;

    /**
     * Undoes one level per ESC in a fixed order: file picker, save modal, AI composer on the text
     * tab, running console (back to text), and finally leaving the app. Leaving the app first
     * interrupts any run and removes the graphics panel so no Swing component is left behind.
     */
    private void goBack() {
        if (isFilePickerOpen) { isFilePickerOpen = false; rebuildUI(); }
        else if (isSaveModalOpen) { isSaveModalOpen = false; rebuildUI(); }
        else if (currentTab == 0 && textTab != null && textTab.isAiComposerOpen()) { textTab.closeAiComposer(); }
        else if (currentTab == 2) {
            // Stop running program and return to Text view
            if (executionThread != null && executionThread.isAlive()) executionThread.interrupt();
            detachGraphicsPanel();
            currentTab = 0;
            tabBar.activeIndex = 0;
            textTab.onTabSelected();
            setGraphicsPanelVisible(false);
            rebuildUI();
        }
        else {
            if (executionThread != null && executionThread.isAlive()) executionThread.interrupt();
            detachGraphicsPanel();
            os.exitCurrentApplication();
        }
    }

    /**
     * Rebuilds the whole screen from the current fields. Components are added top to bottom with
     * heights 22, 40, 36, 1, 44 and 1, which give the 144-pixel offset the workspace draws below.
     * The workspace itself is added with height 0 and draws below that offset itself. Overlays are
     * reset last from the modal flags.
     */
    private void rebuildUI() {
        if (screen == null) return;
        screen.clearComponents();
        int W = os.getDisplay().getWidth(), H = os.getDisplay().getHeight();
        screen.Width = W; screen.Height = H;
        screen.BackgroundColor = (currentTab == 1) ? Theme.BG_BASE : Theme.BG_BASE;

        // ── Spacer for status bar ────────────────────────────────────────────────
        screen.addComponent(new Spacer(), 0, 22);

        // ── Unified Header Bar (TrafficLights + Title) ───────────────────────────
        com.telrolin.ui.widget.core.Widget unifiedHeader = new com.telrolin.ui.widget.core.Widget() {
            com.telrolin.ui.widget.feedback.TrafficLights tl = new com.telrolin.ui.widget.feedback.TrafficLights(18, 38);
            @Override public void render(Display d) {
                d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2]);
                d.fillRect(0, 22, W, 40);
                d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
                d.fillRect(0, 61, W, 1);
                
                tl.render(d);
                
                d.setFont("SansSerif", Font.BOLD, 12);
                d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
                // Shows the path without its "sandbox/" prefix, or "Sem título" when untitled.
                String displayName = enderecoarquivo.startsWith("sandbox/") ? enderecoarquivo.substring(8) : enderecoarquivo;
                String t = "Aurora IDE - " + (displayName.isEmpty() ? "Sem título" : displayName);
                int maxTitleWidth = W - 120;
                // Each pass drops two characters and adds one ellipsis, so the title shrinks by
                // one character until it fits or is 4 characters long. For example, "abcdef"
                // becomes "abcd…" after one pass.
                while (d.getTextWidth(t) > maxTitleWidth && t.length() > 4) {
                    t = t.substring(0, t.length() - 2) + "\u2026";
                }
                d.print(t, 80, 46);
            }
            @Override public void handleInput(Input in) {
                // Only a press on the close light is handled. It stops the run and removes
                // graphics before exiting, as goBack does.
                if (in.isMousePressed() && tl.closeContains(in.getMouseX(), in.getMouseY())) {
                    if (executionThread != null && executionThread.isAlive()) executionThread.interrupt();
                    detachGraphicsPanel();
                    os.exitCurrentApplication();
                }
            }
        };
        screen.addComponent(unifiedHeader, 0, 40);

        // Handlers left from the previous build are dropped, so the screen keeps only those it has
        // after this rebuild.
        screen.inputHandlers.clear();

        // ── Tab bar row ───────────────────────────────────────────────────────────
        HorizontalArrangement tabArea = new HorizontalArrangement(0, 0, W, 36);
        tabArea.BackgroundColor = Theme.BG_SURFACE;
        
        Spacer padLeftTabs = new Spacer();
        padLeftTabs.Width = 20;
        tabArea.addComponent(padLeftTabs);

        tabBar.activeIndex   = currentTab;
        tabBar.bgColor       = Theme.BG_SURFACE;
        tabBar.activeColor   = Theme.ACCENT;
        tabBar.textInactive  = Theme.TEXT_MUTED;
        tabBar.textActive    = Theme.TEXT_PRIMARY;
        // The tab bar takes the width left after the 20-pixel left pad.
        tabArea.addComponent(tabBar, W - 20, 36);
        
        screen.addComponent(tabArea, 0, 36);

        // A 1-pixel separator under the tab row; it builds its divider again on every render.
        com.telrolin.ui.widget.core.Widget divider = new com.telrolin.ui.widget.core.Widget() {
            @Override public void render(Display d) { 
                com.telrolin.ui.widget.layout.Divider.horizontal(0, 0, W).color = Theme.BORDER;
                com.telrolin.ui.widget.layout.Divider.horizontal(0, 0, W).render(d); 
            }
            @Override public void handleInput(Input in) {}
        };
        screen.addComponent(divider, 0, 1);

        // ── Button action row ─────────────────────────────────────────────────────
        int btnBarHeight = 44;
        // Holds nine buttons: eight on the left, then a flexible spacer that pushes Rodar to the
        // right edge.
        HorizontalArrangement buttonBar = new HorizontalArrangement(0, 0, W, btnBarHeight);
        buttonBar.BackgroundColor = Theme.BG_SURFACE;
        buttonBar.AlignVertical = 2;
        buttonBar.AlignHorizontal = 0;
        buttonBar.Gap = 8;

        Spacer btnBarPadLeft = new Spacer();
        btnBarPadLeft.Width = 12;
        buttonBar.addComponent(btnBarPadLeft);

        buttonBar.addComponent(btnAbrir,    36, 32);
        buttonBar.addComponent(btnGuardar,  36, 32);
        buttonBar.addComponent(btnExcluir,  36, 32);
        buttonBar.addComponent(btnAjuda,    36, 32);
        buttonBar.addComponent(btnImportar, 36, 32);
        buttonBar.addComponent(btnExportar, 36, 32);
        buttonBar.addComponent(btnZoomIn,   36, 32);
        buttonBar.addComponent(btnZoomOut,  36, 32);

        Spacer btnBarFlex = new Spacer();
        // Subtracts the left pad (12), eight 36-pixel buttons (288), the 11 gaps of 8 between the
        // 12 children, Rodar (36) and the right pad (12). At W=800 the spacer is 364 wide; on
        // narrow displays it is clamped to 0.
        btnBarFlex.Width = W - 12 - 288 - /* gaps */ (11 * 8) - 36 - 12;
        if (btnBarFlex.Width < 0) btnBarFlex.Width = 0;
        buttonBar.addComponent(btnBarFlex);
 
        buttonBar.addComponent(btnRodar, 36, 32);

        Spacer btnBarPadRight = new Spacer();
        btnBarPadRight.Width = 12;
        buttonBar.addComponent(btnBarPadRight);

        screen.addComponent(buttonBar, 0, btnBarHeight);

        com.telrolin.ui.widget.core.Widget btnBarDivider = new com.telrolin.ui.widget.core.Widget() {
            @Override public void render(Display d) {
                com.telrolin.ui.widget.layout.Divider.horizontal(0, 0, W).color = Theme.BORDER;
                com.telrolin.ui.widget.layout.Divider.horizontal(0, 0, W).render(d);
            }
            @Override public void handleInput(Input in) {}
        };
        screen.addComponent(btnBarDivider, 0, 1);

        // ── Tab workspace (no outer card frame) ──────────────────────────────────
        screen.addComponent(tabWorkspaceWidget, 0, 0);

        // ── Overlays ────────────────────────────────────────────────────────────
        screen.overlay = null;
        // Only one overlay can show at a time; the file picker wins over the save modal.
        if (isFilePickerOpen) screen.overlay = fileListWidget;
        else if (isSaveModalOpen) { saveModal.Visible = true; screen.overlay = saveModal; }
    }

    /**
     * Loads the starter program, stops any run left from an earlier init, and then builds the
     * managers and tabs. The text tab shares the textLines list, and the tabs must exist before
     * rebuildUI renders them.
     */
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        textLines.clear();
        textLines.add("// Bem-vindo(a) ao Aurora IDE!");
        textLines.add("// Este é o seu primeiro programa em C. Aperte o botão de rodar pra ver!");
        textLines.add("");
        textLines.add("int main() {");
        textLines.add("    printf(\"Ola, mundo!\\n\");");
        textLines.add("    return 0;");
        textLines.add("}");

       // Covers init being called again while a previous run is still alive.
       if (executionThread != null && executionThread.isAlive()) {
           executionThread.interrupt();
       }
       executionThread = null;

       blockManager = new IdeBlockManager();
       textTab = new IdeTextTab(os, textLines);
       blockTab = new IdeBlockTab(blockManager);
       consoleTab = new IdeConsoleTab();

        screen = new Screen();
        screen.TitleVisible = false;
        screen.Width = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();
        buildWidgets();
        rebuildUI();
    }

    /**
     * Saves edited blocks when on the block tab, stops the previous run, clears the console and
     * graphics, and switches to the console before starting a new daemon thread that interprets
     * the text.
     */
    private void executeCode() {
        if (currentTab == 1) parseBlocksToText();

        // Kill any previous run and reset the console
        if (executionThread != null && executionThread.isAlive()) executionThread.interrupt();
        consoleTab.clear();
        detachGraphicsPanel();
        String progName = enderecoarquivo.isEmpty() ? "Meu Programa" : enderecoarquivo;
        if (progName.startsWith("sandbox/")) {
            progName = progName.substring(8);
        }
        consoleTab.appendConsole("▶ Rodando " + (progName) + "...\n");

        // Switch to Console tab so the user sees the output
        currentTab = 2;
        tabBar.activeIndex = 2;
        rebuildUI();

        // The code is captured here, so edits made during the run do not affect it.
        final String code = String.join("\n", textLines);
        // Identifies this run. For example, if run 1 is interrupted by run 2, runGeneration is 2
        // and run 1's closing message is skipped.
        final int myGeneration = ++runGeneration;

        executionThread = new Thread(() -> {
            long start = System.currentTimeMillis();
            try {
                // The console tab serves as the interpreter's output target.
                CEngine.CInterpreter interp = new CEngine.CInterpreter(consoleTab);
                attachGraphicsPanel(interp);
                interp.run(code);
                long ms = System.currentTimeMillis() - start;
                // A stale run stays silent here, so its messages cannot appear after the newer
                // run's banner.
                if (myGeneration == runGeneration)
                    consoleTab.appendConsole("\n[Programa terminou em " + ms + " ms]");
            } catch (Exception e) {
                if (myGeneration == runGeneration)
                    consoleTab.appendConsole("[ERRO inesperado: " + e.getMessage() + "]");
                // The error is logged even for stale runs.
                com.telrolin.core.util.Log.warn("IDEApp", "C execution failed", e);
            }
        }, "aurora-c-run");
        // Daemon, so a program that never ends does not keep the JVM alive.
        executionThread.setDaemon(true);
        executionThread.start();
    }

    // Embed the C program's graphics panel on top of the Swing root panel.
    // Waits for the EDT via invokeAndWait, so it is called from the execution thread.
    private void attachGraphicsPanel(CEngine.CInterpreter interp) {
        // Graphics are available only on the Swing display; elsewhere the interpreter gets no root
        // container.
        if (!(os.getDisplay() instanceof com.telrolin.desktop.swing.SwingDisplay)) return;
        com.telrolin.desktop.swing.SwingDisplay sd = (com.telrolin.desktop.swing.SwingDisplay) os.getDisplay();
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                javax.swing.JPanel root = sd.getPanel();
                graphicsPanel = new javax.swing.JPanel(null);
                graphicsPanel.setOpaque(false);

                // Scale the logical header height to the root panel's physical pixels
                graphicsPanelResizeAdapter = new java.awt.event.ComponentAdapter() {
                    @Override public void componentResized(java.awt.event.ComponentEvent e) {
                        if (graphicsPanel == null) return;
                        int logicalHeaderHeight = 144; // 22 status, 40 header, 36 tabs, 1 divider, 44 buttons, 1 divider
                        // Converts logical pixels to the root panel's pixels. For example, a root
                        // height of 1440 with a display height of 720 gives scaleY 2.0, so the
                        // panel starts at y=288.
                        double scaleY = (double) root.getHeight() / os.getDisplay().getHeight();
                        int physY = (int) Math.round(logicalHeaderHeight * scaleY);
                        graphicsPanel.setBounds(0, physY, root.getWidth(), root.getHeight() - physY);
                    }
                };
                root.addComponentListener(graphicsPanelResizeAdapter);
                // Called once with a null event to set the first bounds; the handler does not read
                // its event argument.
                graphicsPanelResizeAdapter.componentResized(null);

                // Index 0 puts it on top of the root's other children, over the rendered
                // workspace.
                root.add(graphicsPanel, 0);
                // Shown at once only if the console tab is still selected when the EDT runs this.
                graphicsPanel.setVisible(currentTab == 2);
                interp.setRootContainer(graphicsPanel);
            });
        } catch (Exception e) {
            com.telrolin.core.util.Log.warn("IDEApp", "Failed to attach graphics panel", e);
        }
    }

    /**
     * Captures the current panel so that a later detach, which nulls the field, does not change
     * the queued call.
     */
    private void setGraphicsPanelVisible(boolean visible) {
        if (graphicsPanel == null) return;
        final javax.swing.JPanel panel = graphicsPanel;
        javax.swing.SwingUtilities.invokeLater(() -> panel.setVisible(visible));
    }

    /**
     * Clears the console's graphics flag in every case. The fields are nulled at once so new
     * attachments start fresh, while removal of the old panel and listener is queued on the EDT
     * with captured references.
     */
    private void detachGraphicsPanel() {
        consoleTab.setHasGraphics(false);
        if (graphicsPanel == null) return;
        if (!(os.getDisplay() instanceof com.telrolin.desktop.swing.SwingDisplay)) {
            graphicsPanel = null;
            return;
        }
        com.telrolin.desktop.swing.SwingDisplay sd = (com.telrolin.desktop.swing.SwingDisplay) os.getDisplay();
        javax.swing.JPanel root = sd.getPanel();
        javax.swing.JPanel oldPanel = graphicsPanel;
        java.awt.event.ComponentAdapter oldAdapter = graphicsPanelResizeAdapter;
        graphicsPanel = null;
        graphicsPanelResizeAdapter = null;
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (oldAdapter != null) root.removeComponentListener(oldAdapter);
            if (oldPanel.getParent() != null) { root.remove(oldPanel); root.repaint(); }
        });
    }

    /**
     * Walks storage recursively from path, adding every name ending in ".c", checked
     * case-insensitively. Names without a dot are treated as possible folders and searched; a null
     * listing ends that branch. At "/" children become "/name" rather than "//name".
     */
    private void findCFiles(String path, List<String> cFiles) {
        List<String> list = os.getStorage().listDirectory(path);
        if (list != null) {
            for (String file : list) {
                String fullPath = path.equals("/") ? "/" + file : path + "/" + file;
                String lowerFile = file.toLowerCase();
                if (lowerFile.endsWith(".c")) {
                    cFiles.add(fullPath);
                }
                // If it doesn't contain a dot, it could be a folder
                if (!file.contains(".")) {
                    findCFiles(fullPath, cFiles);
                }
            }
        }
    }

    /**
     * Fills the picker with C files under "USUARIO/APP.H". Picking opens the file and closes the
     * picker. If the walk throws, the picker shows an empty list.
     */
    private void loadFileList() {
        try {
            java.util.List<String> cFiles = new java.util.ArrayList<>();
            findCFiles("USUARIO/APP.H", cFiles);
            fileListBox.Elements.clear();
            for (String f : cFiles) fileListBox.Elements.add(f);
            fileListBox.onAfterPicking = () -> {
                if (fileListBox.SelectionIndex > 0) {
                    openFile(fileListBox.Selection);
                    isFilePickerOpen = false;
                    rebuildUI();
                }
            };
        } catch (Exception e) { fileListBox.Elements.clear(); }
    }

    /**
     * Replaces the text and runs it. Leaving tab 1 first stops executeCode from overwriting the
     * loaded code with the current blocks.
     */
    public void loadCodeAndRun(String code) {
        textLines.clear();
        for (String line : code.split("\n")) {
            textLines.add(line);
        }
        // split drops trailing empty strings, so input made only of newlines, such as "\n\n",
        // yields no lines; one empty line is added back.
        if (textLines.isEmpty()) {
            textLines.add("");
        }
        textTab.setTextLines(textLines);
        if (currentTab == 1) currentTab = 0;
        executeCode();
    }

    /**
     * Replaces textLines with a new list, so the text tab must be handed the new reference.
     */
    private void parseBlocksToText() {
        textLines = IdeCompiler.parseBlocksToText(blockManager.getCurrentBlocks());
        textTab.setTextLines(textLines);
    }

    /**
     * Snaps the parsed blocks and then records their generated text, so leaving the block tab
     * without edits finds no difference.
     */
    private void parseTextToBlocks() {
        blockManager.setCurrentBlocks(IdeCompiler.parseTextToBlocks(textLines));
        blockManager.snapBlocks();
        lastBlocksCodeSnapshot = String.join("\n", IdeCompiler.parseBlocksToText(blockManager.getCurrentBlocks()));
    }

    /**
     * The path is recorded before reading, even when the file is missing or unreadable. Content is
     * read in 1024-byte chunks, decoded as UTF-8 and split on "\n". A read failure leaves the
     * previous text in place.
     */
    public void openFile(String path) {
        enderecoarquivo = path;
        com.telrolin.core.api.Storage storage = os.getStorage();
        if (storage.exists(path)) {
            try (java.io.InputStream is = storage.readFile(path)) {
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int nRead;
                while ((nRead = is.read(data, 0, data.length)) != -1) buffer.write(data, 0, nRead);
                String content = buffer.toString("UTF-8");
                textLines.clear();
                for (String line : content.split("\n")) textLines.add(line);
                if (textLines.isEmpty()) textLines.add("");
                textTab.setTextLines(textLines);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the lines joined with "\n", with no trailing newline. The path becomes current only
     * if the write succeeds. A null stream counts as a failure and shows the error alert.
     */
    private void saveFile(String path) {
        com.telrolin.core.api.Storage storage = os.getStorage();
        try (java.io.OutputStream osStream = storage.writeFile(path, false)) {
            if (osStream == null) throw new java.io.IOException("No output stream for " + path);
            String content = String.join("\n", textLines);
            osStream.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            com.telrolin.core.util.Log.warn("IDEApp", "Failed to save file", e);
            com.telrolin.ui.widget.feedback.AlertModalWidget alert = new com.telrolin.ui.widget.feedback.AlertModalWidget();
            alert.Title = "Erro ao salvar";
            alert.Message = "Não foi possível salvar o arquivo: " + path;
            alert.Visible = true;
            alert.onOk = () -> { this.screen.overlay = null; };
            this.screen.overlay = alert;
            return;
        }
        enderecoarquivo = path;
    }

    /**
     * Hands over to the file manager application through the OS.
     */
    private void openImport() {
        com.telrolin.app.filemanager.FileManagerApp app = new com.telrolin.app.filemanager.FileManagerApp();
        os.launchApplication(app);
    }

    /**
     * Runs on its own thread because a modal AWT FileDialog blocks in setVisible until it is
     * closed. Cancelling leaves getFile null and writes nothing. Every line is written with a
     * trailing "\n", and write errors are ignored.
     */
    private void exportFileToHost() {
        new Thread(() -> {
            try {
                java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Exportar para o Computador", java.awt.FileDialog.SAVE);
                String defaultName = enderecoarquivo.isEmpty() ? "script.c" : enderecoarquivo;
                if (defaultName.startsWith("sandbox/")) {
                    defaultName = defaultName.substring(8);
                }
                fd.setFile(defaultName);
                fd.setVisible(true);
                if (fd.getFile() != null) {
                    String path = fd.getDirectory() + fd.getFile();
                    StringBuilder sb = new StringBuilder();
                    for (String l : textLines) sb.append(l).append('\n');
                    java.nio.file.Files.write(java.nio.file.Paths.get(path), sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Stops the run and removes the Swing panel so neither outlives the app.
     */
    @Override public void onDestroy() { 
        if (executionThread != null && executionThread.isAlive()) executionThread.interrupt(); 
        detachGraphicsPanel();
    }
}
