/*
 * Lists every .c file found under a storage folder as a searchable, pinnable icon grid, and runs
 * the chosen file in a C interpreter on a background thread while the UI thread draws its console,
 * windows and prompts. The canvas sends each frame's input to updateAll and its drawing to
 * renderAll, and both branch on state: the file grid or the running program. runScript starts a
 * loop thread that builds a fresh interpreter and Swing panel for each run, then blocks on runLock
 * until Space is pressed. The two threads share volatile flags and three lock objects: scanfLock
 * for reading input, printfLock for acknowledging output while windows are open, and runLock for
 * reruns.
 */
package com.telrolin.app.other;

import com.telrolin.app.launcher.LauncherApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.engine.CEngine;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.ui.core.LayoutApp;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.GradientIconTile;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.display.StatusBadge;
import com.telrolin.ui.widget.display.VectorIconWidget;
import com.telrolin.ui.widget.feedback.InputModal;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Scrollbar;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Application whose screen holds one full-size canvas. Both modes are drawn and hit-tested by this
 * class's own code; the only canvas child is the single back button for the current mode.
 */
public class OtherApp implements Application {

    private OperatingSystem os;

    /**
     * Only these two values are ever assigned to state, and updateAll and renderAll act on no
     * other.
     */
    private static final int STATE_OUTROS     = 1;
    private static final int STATE_APP_RUNNING = 3;

    private int state = STATE_OUTROS;
    /**
     * Full paths of the .c files found by findCFiles. It is rebuilt on init, and on resume while
     * the grid is showing.
     */
    private List<String> cFiles = new ArrayList<>();

    /**
     * Index into the filtered list under the mouse, or -1. While it is not -1, renderAll
     * highlights it instead of the keyboard selection.
     */
    private int hoveredAppButton = -1;
    /**
     * Indexes the filtered list, not cFiles, so it is reset to 0 whenever the search text changes.
     */
    private int selectedAppIndex = 0; // Rastreia onde o cursor do teclado está
    private String searchQuery     = "";
    /**
     * Pixel offset of the grid, clamped to [0, maxScroll] at the end of updateOutros and again in
     * renderAll.
     */
    private int outrosScrollY      = 0;
    private String currentAppName  = "";
    /**
     * Pixel offset of the console; each console line is 20 px tall.
     */
    private int runScrollY         = 0;

    /**
     * Copy-on-write because the interpreter thread appends lines while the UI thread iterates over
     * them in renderAll.
     */
    private List<String> consoleOutput = new CopyOnWriteArrayList<>();
    /**
     * Used as a text buffer: updateAppRunning edits its value by hand, and the interpreter reads
     * it through getCurrentInput.
     */
    private TextField consoleInput;

    /**
     * Swing panel the running program draws into, laid over the display's root panel; it is
     * replaced on every run.
     */
    private JPanel appPanel = null;
    /**
     * Set by the interpreter through onGraphicsActivated; while true, console changes also repaint
     * appPanel.
     */
    private volatile boolean hasGraphics = false;
    /**
     * The loop thread's identity check against this field makes an older thread leave its loop
     * once runScript or stopExecutionThread replaces or nulls it.
     */
    private volatile Thread executionThread = null;
    private volatile boolean isRunning = false;
    /**
     * Latest Input seen by the UI thread, exposed to the interpreter through getInput; null until
     * updateAppRunning first runs.
     */
    private volatile Input currentInputState = null;
            
    /**
     * Removes appPanel from the root only on a SwingDisplay; on other displays it only clears
     * hasGraphics. Callers pair it with stopExecutionThread so the loop does not build a new panel
     * afterwards.
     */
    private void closeCurrentApp() {
        if (appPanel != null && os.getDisplay() instanceof SwingDisplay) {
            JPanel root = ((SwingDisplay) os.getDisplay()).getPanel();
            root.remove(appPanel);
            root.repaint();
            appPanel = null;
        }
        hasGraphics = false;
    }    

    /**
     * Set by the interpreter through setWaitingForInput and cleared by the UI thread once it hands
     * over a value.
     */
    private volatile boolean waitingForInput = false;
    /**
     * Returned by getScanfLock; the UI thread sets scanfResult and scanfReady under it, then calls
     * notifyAll.
     */
    private final Object scanfLock = new Object();
    private volatile boolean scanfReady = false;
    
    /**
     * appendConsole and the error path wait on this in 100 ms slices; the UI thread clears
     * waitingForPrintf and notifies it.
     */
    private final Object printfLock = new Object();
    private volatile boolean waitingForPrintf = false;

    /**
     * Text shown in the alert modal while waitingForPrintf is true.
     */
    private volatile String alertMessage = "";

    /**
     * Both modals are created lazily in updateAppRunning and set back to null when dismissed, so
     * each prompt gets a fresh one.
     */
    private InputModal currentInputModal = null; // O Modal do scanf
    private Modal currentAlertModal = null; // O Modal do printf
        
    /**
     * One program window, shown as a modal whose image is drawn 4 px right of and 34 px below the
     * modal's origin.
     */
    private static class SubWindow {
        int id;
        Modal modal;
        BufferedImage img;
        Button closeBtn;
    }
    /**
     * Copy-on-write because the interpreter thread adds windows while the UI thread draws them.
     * While it is non-empty, output and input go through modals instead of the console.
     */
    private List<SubWindow> subWindows = new CopyOnWriteArrayList<>();

    /**
     * Last input handed to the program; the UI thread writes it under scanfLock before setting
     * scanfReady.
     */
    private String scanfResult = "";    

    /**
     * True from the end of a run until Space is pressed; renderAll also uses it to show the rerun
     * hint in the bottom bar.
     */
    private volatile boolean waitingForRunAgain = false;
    private final Object runLock = new Object();

    /**
     * Previous frame's button state, so a click acts only on the frame where the button goes down.
     */
    private boolean mouseWasPressed = false;

    private Screen screen;
    private OtherCanvas canvas;

    /**
     * backBtn sits on the canvas while a program runs and exitBtn while the grid shows; rebuildUI
     * swaps them.
     */
    private final Button backBtn = new Button();
    private final Button exitBtn = new Button();

    @Override
    public Screen getScreen() { return screen; }

    /**
     * Resets state and rescans storage before buildScreen, because buildScreen ends with
     * rebuildUI, which picks the button from state.
     */
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.state = STATE_OUTROS;
        this.mouseWasPressed = false;
        cFiles.clear();
        // This path matches none of findCFiles's root names, so the list is cleared here instead.
        findCFiles("USUARIO/APP.H"); 

        buildScreen();
    }

    private void buildScreen() {
        screen = new Screen();
        screen.Title              = "Outros";
        screen.TitleVisible       = false;
        screen.BackgroundColor    = Theme.BG_BASE;
        // The screen and the canvas take the display size at build time; the layout code reads the
        // display size again each frame.
        screen.Width              = os.getDisplay().getWidth();
        screen.Height             = os.getDisplay().getHeight();
        canvas = new OtherCanvas(0, 0, screen.Width, screen.Height);
        // Drawing and input for both modes go through these two callbacks.
        canvas.onRender      = d -> renderAll(d);
        canvas.onHandleInput = in -> updateAll(in);
        screen.addComponent(canvas, 0, 0);

        backBtn.Text  = "  < Voltar";
        backBtn.Shape = 1;
        backBtn.BackgroundColor = Theme.BG_GLASS;
        backBtn.TextColor = new int[]{255, 255, 255};
        backBtn.Left = 70; backBtn.Top = 26; backBtn.Width = 80; backBtn.Height = 24;
        backBtn.FontSize = 12;
        // Stops the thread first so its loop cannot start another run, then removes the panel and
        // returns to the grid.
        backBtn.onClick = () -> {
            stopExecutionThread();
            closeCurrentApp();
            state = STATE_OUTROS;
            rebuildUI();
        };
        
        exitBtn.Text = "  < Voltar";
        exitBtn.Shape = 1;
        exitBtn.BackgroundColor = Theme.BG_GLASS;
        exitBtn.TextColor = new int[]{255, 255, 255};
        exitBtn.Width = 80; exitBtn.Height = 24; exitBtn.FontSize = 12;
        exitBtn.onClick = () -> os.exitCurrentApplication();

        // Zero-sized here; renderAll gives it real bounds whenever the input bar is drawn.
        consoleInput = new TextField(0, 0, 0, 0);
        consoleInput.placeholder = "Digite aqui e aperte Enter...";

        rebuildUI();
    }

    public void onPause()  {}
    /**
     * Rescans only while the grid is showing, so files added or removed elsewhere appear when the
     * user comes back.
     */
    public void onResume() {
        if (state == STATE_OUTROS) {
            cFiles.clear();
            findCFiles("USUARIO/APP.H");
        }
    }

    private void rebuildUI() {
        // The null check covers calls made before buildScreen has created the canvas.
        if (canvas == null) return;
        canvas.clearComponents();
        if      (state == STATE_APP_RUNNING) canvas.addComponent(backBtn);
        else if (state == STATE_OUTROS)      canvas.addComponent(exitBtn);          
    }

    private void updateAll(Input input) {

        // While the program waits for input with windows open, the key and char are not read here
        // and 0 and '\0' are passed on, so only the input modal acts on the keyboard through the
        // raw Input.
        if (state == STATE_APP_RUNNING && waitingForInput && !subWindows.isEmpty()) {
            updateAppRunning(input.getMouseX(), input.getMouseY(), input.isMousePressed(), 0, '\0', input);
            mouseWasPressed = input.isMousePressed();
            return;
        }

        int key     = input.getNextKey();
        char c      = input.getNextChar();
        int mx      = input.getMouseX();
        int my      = input.getMouseY();
        boolean pressed = input.isMousePressed();
        switch (state) {
            case STATE_OUTROS:      updateOutros(mx, my, pressed, key, c, input);      break;
            case STATE_APP_RUNNING: updateAppRunning(mx, my, pressed, key, c, input); break;
        }
        // Stored after the handlers run, so they compare this frame's button with the previous
        // frame's.
        mouseWasPressed = pressed;
    }

    // =========================================================================
    // NAVEGAÇÃO E BUSCA DE ARQUIVOS
    // =========================================================================
    private void findCFiles(String path) {
        // Limpa a lista sempre que inicia uma nova busca na raiz
        if ("/sandbox".equals(path) || "/".equals(path) || "USUARIO".equals(path)) {
            // Only these root names clear the list; recursive calls pass longer paths and keep
            // adding to it.
            cFiles.clear();
        }

        // A null listing is treated as an empty folder.
        List<String> list = os.getStorage().listDirectory(path);
        if (list != null) {
            for (String file : list) {
                // At the root, "/" plus "a.c" gives "/a.c" rather than "//a.c".
                String fullPath = path.equals("/") ? "/" + file : path + "/" + file;
                String lowerFile = file.toLowerCase();

                // The extension check ignores case, so "MAIN.C" is listed too.
                if (lowerFile.endsWith(".c")) {
                    cFiles.add(fullPath);
                }
                
                // Sem ponto no nome, trata como pasta e busca dentro dela
                if (!file.contains(".")) {
                    // Recursion follows the folder tree; the path of each entry with no dot in its
                    // name is passed back in as a new folder.
                    findCFiles(fullPath);
                }
            }
        }
    }

    /**
     * Reads the whole stream in 1 KB chunks and decodes it as UTF-8. It returns "" when storage
     * gives no stream, and a fixed error text when reading or decoding throws.
     */
    private String readFileContent(String path) {
        java.io.InputStream is = os.getStorage().readFile(path);
        if (is == null) return "";
        try {
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return new String(buffer.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "Erro ao ler arquivo.";
        }
    }

    // =========================================================================
    // INPUT – APPS
    // =========================================================================
    private void updateOutros(int mx, int my, boolean pressed, int key, char c, Input input) {
        // Read each frame so the layout follows display resizes.
        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        // A first Escape clears a non-empty search; Escape with an empty search leaves the app.
        if (key == KeyEvent.VK_ESCAPE) {
            if (!searchQuery.isEmpty()) { searchQuery = ""; selectedAppIndex = 0; outrosScrollY = 0; }
            else os.exitCurrentApplication();
            return;
        }

        // This layout must match renderAll exactly so clicks land on the tiles drawn. Example:
        // W=480 gives cellW=min(76,80)=76, lateralSpace=(480-456)/2=12 and
        // searchX=(480-280)/2=100.
        final int COLS=6;
        int cellW = Math.min(76, W/COLS);
        int lateralSpace = (W - (COLS*cellW)) / 2;
        int searchW = 280, searchH = 46, searchX = (W - searchW)/2, searchY = 32;
        // exitBtn is placed here as well as in renderAll, so it stays level with the search pill.
        exitBtn.Left=lateralSpace; exitBtn.Width=cellW; exitBtn.Top=searchY+(searchH-exitBtn.Height)/2;

        // Input de Texto
        if (key == KeyEvent.VK_BACK_SPACE || c == '\b' || c == 127) {
            if (!searchQuery.isEmpty()) { searchQuery = searchQuery.substring(0, searchQuery.length()-1); selectedAppIndex=0; outrosScrollY=0; }
        } else if (c != '\0' && !Character.isISOControl(c)) {
            // The query is capped at 50 characters; every edit resets the selection and the
            // scroll.
            if (searchQuery.length() < 50) { searchQuery += c; selectedAppIndex=0; outrosScrollY=0; }
        }

        // Scroll de Mouse
        int wheel = input.getMouseScroll();
        // Each wheel notch scrolls 30 px. Only the lower bound is enforced here; the upper bound
        // is applied at the end of the method.
        if (wheel != 0) { outrosScrollY += wheel * 30; if (outrosScrollY < 0) outrosScrollY = 0; }

        // The grid spans from below the search pill to lateralSpace above the bottom edge, in rows
        // 86 px tall.
        int gridTop = searchY + searchH + lateralSpace;
        int gridBot = H - lateralSpace;
        int cellH = 86;

        List<String> filteredFiles = new ArrayList<>();
        for (String file : cFiles) {
            // The shown name is the last path segment with ".C" and ".c" removed. The match is a
            // case-insensitive substring test, and an empty query keeps every file; renderAll uses
            // the same filter so indices agree.
            String nameApp = file.substring(file.lastIndexOf('/') + 1).replace(".C", "").replace(".c", "");
            if (!searchQuery.isEmpty() && !nameApp.toLowerCase().contains(searchQuery.toLowerCase())) continue;
            filteredFiles.add(file);
        }

        int total = filteredFiles.size();
        
        // =========================================================
        // NAVEGAÇÃO POR TECLADO
        // =========================================================
        if (total > 0) {
            // Keeps the selection inside a list that a longer query has just shortened.
            if (selectedAppIndex >= total) selectedAppIndex = total - 1; // Evita bugs se a pesquisa encolher a lista

            if (key == KeyEvent.VK_LEFT || key == 37) {
                selectedAppIndex = (selectedAppIndex - 1 + total) % total;
            } else if (key == KeyEvent.VK_RIGHT || key == 39) {
                selectedAppIndex = (selectedAppIndex + 1) % total;
            } else if (key == KeyEvent.VK_UP || key == 38) {
                // Left and Right wrap through the whole list, and Up and Down jump by COLS modulo
                // total. Example: total=8 and index 1, Up gives (1-6+8)%8=3; from index 5, Down
                // gives (5+6)%8=3.
                selectedAppIndex = (selectedAppIndex - COLS + total) % total;
            } else if (key == KeyEvent.VK_DOWN || key == 40) {
                selectedAppIndex = (selectedAppIndex + COLS) % total;
            } else if (key == KeyEvent.VK_ENTER || key == 10) {
                // Returns at once because runScript has switched state and the grid layout no
                // longer applies.
                runScript(filteredFiles.get(selectedAppIndex));
                return;
            }

            // Auto-Scroll para acompanhar o cursor
            int selRow = selectedAppIndex / COLS; 
            // Runs on every frame with a non-empty list, not only on key presses, so the selected
            // row is pulled back into view. Example: index 13 is row 2, so itemTop=172 and
            // itemBot=258; with viewH=200 and scroll 0, the scroll becomes 58.
            int itemTop = selRow * cellH; 
            int itemBot = itemTop + cellH;
            int viewH = gridBot - gridTop;
            
            if (itemTop < outrosScrollY) outrosScrollY = itemTop;
            else if (itemBot > outrosScrollY + viewH) outrosScrollY = itemBot - viewH;
        }
        
        // =========================================================
        // NAVEGAÇÃO POR MOUSE
        // =========================================================
        hoveredAppButton = -1;
        // Negative coordinates mean the pointer is outside the display, so nothing is hovered.
        if(mx >= 0 && my >= 0) {
            for(int i=0; i<filteredFiles.size(); i++) {
                int col = i % COLS;
                int row = i / COLS;
                int itemsInRow = Math.min(COLS, filteredFiles.size() - (row * COLS));
                // Each row is centered on its own item count, so a short last row sits in the
                // middle. Example: W=480 with 2 items gives startX=(480-152)/2=164.
                int startX = (W - (itemsInRow * cellW)) / 2;
                
                int cx = startX + (col * cellW);
                int cy = gridTop + (row * cellH) - outrosScrollY; 
                
                if(mx >= cx && mx < cx + cellW && my >= cy && my < cy + cellH) {
                    hoveredAppButton = i;
                    break;
                }
            }
        }

        // Acts only on the press edge, so holding the button does not launch the same file again
        // on every frame.
        if(pressed && !mouseWasPressed && mx>=0 && my>=0) {
            for(int i=0; i<filteredFiles.size(); i++) {
                int col = i % COLS;
                int row = i / COLS;
                int itemsInRow = Math.min(COLS, filteredFiles.size() - (row * COLS));
                int startX = (W - (itemsInRow * cellW)) / 2;

                int cx = startX + (col * cellW);
                int cy = gridTop + (row * cellH) - outrosScrollY;

                if (mx >= cx && mx < cx + cellW && my >= cy && my < cy + cellH) {
                    // A click also moves the keyboard selection to the clicked tile.
                    selectedAppIndex = i; 
                    // ========================================================
                    // ÁREA DE CLIQUE DO PIN
                    // ========================================================
                    int maxW = cellW - 16; 
                    int maxH = cellH - 24;
                    // Computes a circle of radius 10 near the icon's top-right corner; a click
                    // inside it toggles the pin instead of running the file. Example: cellW=76 and
                    // cellH=86 give iconSize 40, enlarged to 48, with the badge centre at (cx+54,
                    // cy+15).
                    int iconSize = Math.max(20, Math.min(40, Math.min(maxW, maxH)));

                    int iconCX = cx + cellW / 2;
                    int iconCY = cy + cellH / 2 - 12;

                    iconSize = iconSize > 32 ? iconSize + 8 : iconSize + 4;
                    int badgeR = 10;
                    int bxBadge = iconCX + iconSize / 2 - badgeR + 2;
                    int byBadge = iconCY - iconSize / 2 + badgeR - 2;

                    // Compares squared distance with the squared radius, which avoids a square
                    // root.
                    int dist = (mx - bxBadge) * (mx - bxBadge) + (my - byBadge) * (my - byBadge);
                    if (dist <= badgeR * badgeR) {
                        toggleOutrosPin(filteredFiles.get(i));
                        return;
                    }

                    runScript(filteredFiles.get(i));
                    return;
                }
            }
        }
        // Limites finais de scroll
        int maxScroll = Math.max(0, ((filteredFiles.size() + COLS - 1) / COLS) * cellH - (gridBot - gridTop));
        // The scrollbar track is 8 px wide at x=W-15 and as tall as the grid; dragging it sets the
        // scroll directly.
        if (maxScroll > 0) outrosScrollY = LayoutApp.handleScrollbarDrag(input, W-15, gridTop, 8, gridBot-gridTop, outrosScrollY, maxScroll);
        if (outrosScrollY > maxScroll) outrosScrollY = maxScroll;
        if (outrosScrollY < 0) outrosScrollY = 0;
    }
    /**
     * A pin is a LauncherApp.APPS entry of type FILE_C whose target is the file path. The first
     * matching entry is removed; if none matches, a new entry is appended. Its colours come from
     * the same hash formula as renderAll, so the launcher tile matches the grid tile.
     */
    private void toggleOutrosPin(String filePath) {

        // Procura se já está na gaveta
        boolean wasPinned = false;
        for (int j = 0; j < com.telrolin.app.launcher.LauncherApp.APPS.size(); j++) {
            com.telrolin.app.launcher.LauncherApp.AppEntry entry = com.telrolin.app.launcher.LauncherApp.APPS.get(j);
            if ("FILE_C".equals(entry.type) && filePath.equals(entry.target)) {
                wasPinned = true; com.telrolin.app.launcher.LauncherApp.APPS.remove(j); break;
            }
        }
        if (!wasPinned) {
            // Adiciona ao final da lista
            String nameApp = filePath.substring(filePath.lastIndexOf('/') + 1).replace(".C", "").replace(".c", "");
            int hash = Math.abs(nameApp.hashCode());
            // Packs three channels into 0xRRGGBB from hash, hash/2 and hash/3, each mapped to the
            // range 100 to 254.
            int cTop = ((hash % 155) + 100) << 16 | (((hash/2) % 155) + 100) << 8 | (((hash/3) % 155) + 100);
            int hash2 = Math.abs(filePath.hashCode());
            int cBot = ((hash2 % 155) + 100) << 16 | (((hash2/2) % 155) + 100) << 8 | (((hash2/3) % 155) + 100);
            com.telrolin.app.launcher.LauncherApp.APPS.add(new com.telrolin.app.launcher.LauncherApp.AppEntry(nameApp, cTop, cBot, "ide", "FILE_C", filePath));
        }
        // Salva os atalhos.
        com.telrolin.app.launcher.LauncherApp.saveShortcuts(os);
    }    
    // =========================================================================
    // INPUT – APP RODANDO (JANELAS E OUTPUT)
    // =========================================================================
    public void runScript(String filePath) {
        stopExecutionThread(); // Matamos a thread anterior se existir

        currentAppName = filePath.substring(filePath.lastIndexOf('/') + 1)
                .replace(".C", "").replace(".c", "");
        state = STATE_APP_RUNNING;
        rebuildUI();

        // Set before the thread starts so the loop condition holds on its first check.
        isRunning = true;
        hasGraphics = false;

        consoleOutput.clear();
        runScrollY = 0;
        if (consoleInput != null) consoleInput.value = "";

        // Read once on the UI thread, so every rerun executes this same text even if the file
        // changes on disk.
        final String content = readFileContent(filePath);

        // Limpa janelas (Sub-Windows) de execuções anteriores
        subWindows.clear();

        // =========================================================
        // Loop de execução do motor C
        // Enquanto a flag 'isRunning' for verdadeira, o motor recarrega e roda.
        // =========================================================
        executionThread = new Thread(() -> {
            // Leaves the loop when the run is stopped or when a newer runScript has replaced
            // executionThread.
            while (isRunning && executionThread == Thread.currentThread()) {
                // A fresh interpreter per run. The console callbacks below are how it reads and
                // writes this app's shared fields.
                final CEngine.CInterpreter interpreter = new CEngine.CInterpreter(new CEngine.CInterpreter.CConsole() {
                    @Override
                    public void appendConsole(String text) {
                        // Ignora texto vazio e a mensagem interna do motor
                        if (text == null || (text.trim().isEmpty() && !text.equals("\n")) || text.equals("[Pressione ESPACO para rodar novamente]")) return;
    
                        // Com janela gráfica aberta, mostra o texto em um modal e espera a confirmação
                        if (!subWindows.isEmpty()) {
                            // Blocks the interpreter thread until the UI thread dismisses the
                            // alert or the run stops. wait(100) re-checks isRunning every 100 ms
                            // because stopExecutionThread never notifies printfLock.
                            synchronized (printfLock) {
                                alertMessage = text; 
                                waitingForPrintf = true;
                                while (waitingForPrintf && isRunning) {
                                    try { printfLock.wait(100); } catch (Exception e) { Thread.currentThread().interrupt(); }
                                }
                            }
                        }    
                        
                        // Blank pieces are dropped, so a text of only "\n" passes the filter above
                        // yet adds no line.
                        String[] lines = text.split("\n");
                        for (String l : lines) {
                            if (!l.trim().isEmpty()) consoleOutput.add(l);
                        }
                        
                        // Scrolls to the bottom as if 12 lines fit on screen. Example: 15 lines
                        // give an excess of 3, so runScrollY becomes 60.
                        int maxVisible = 12;
                        int excess = consoleOutput.size() - maxVisible;
                        runScrollY = excess > 0 ? excess * 20 : 0;
                        if (hasGraphics) {
                            javax.swing.JPanel p = appPanel;
                            // Repaints are queued on the Swing event thread, because this callback
                            // runs on the interpreter thread.
                            if (p != null) SwingUtilities.invokeLater(() -> p.repaint());
                        }         

                    }
        
                    @Override public boolean isWaitingForInput() { return waitingForInput; }
                    @Override public void setWaitingForInput(boolean v) {
                        waitingForInput = v;
                        if (v && hasGraphics) {
                            javax.swing.JPanel p = appPanel;
                            if (p != null) SwingUtilities.invokeLater(() -> p.repaint());
                        }
                    }
        
                    // The scanf handshake the interpreter drives: the UI thread stores
                    // scanfResult, then sets scanfReady under scanfLock and notifies.
                    @Override public Object getScanfLock() { return scanfLock; }
                    @Override public boolean isScanfReady() { return scanfReady; }
                    @Override public void setScanfReady(boolean v) { scanfReady = v; }
                    @Override public void setScanfResult(String v) { scanfResult = v; }
                    @Override public String getScanfResult() { return scanfResult; }
        
                    @Override
                    public Input getInput() { return OtherApp.this.currentInputState; }
        
                    @Override
                    public void onWindowCreated(int id, String title, int w, int h, java.awt.image.BufferedImage img) {
                        SubWindow sw = new SubWindow();
                        sw.id = id; sw.img = img;
                        
                        int mh = h + 40; int mw = w + 8;
                        int ox = (subWindows.size() * 30) % 200;
                        int oy = (subWindows.size() * 30) % 200;
                        int startX = Math.max(10, ((os.getDisplay().getWidth() - mw) / 2) + ox);
                        int startY = Math.max(100, ((os.getDisplay().getHeight() - mh) / 2) + oy);
        
                        sw.modal = new Modal(startX, startY, mw, mh, title, false);
                        
                        sw.closeBtn = new Button();
                        sw.closeBtn.Left = startX + mw - 30;
                        sw.closeBtn.Top = startY + 6;
                        sw.closeBtn.Width = 24;
                        sw.closeBtn.Height = 24;
                        sw.closeBtn.Text = "X";
                        sw.closeBtn.BackgroundColor = new int[]{200, 50, 50};
                        sw.closeBtn.Shape = 1;
        
                        SubWindow finalSw = sw;
                        // Closing the last window empties subWindows, which sends output and input
                        // back to the console instead of modals.
                        sw.closeBtn.onClick = () -> subWindows.remove(finalSw);
        
                        subWindows.add(sw);
                    }
        
                    // Called by the interpreter; from then on console changes and waiting for
                    // input also repaint appPanel.
                    @Override public void onGraphicsActivated() { OtherApp.this.hasGraphics = true; }
        
                    // Returns a copy, so the interpreter's list does not change while the UI
                    // thread appends.
                    @Override public List<String> getConsoleLines() { return new ArrayList<>(consoleOutput); }
                    @Override public String getCurrentInput() { return consoleInput != null ? consoleInput.value : ""; }
                    @Override public void clearConsole() { consoleOutput.clear(); runScrollY = 0; }
                });
                
                // Cria o painel Swing onde o programa desenha
                if (os.getDisplay() instanceof SwingDisplay) {
                    SwingDisplay sd = (SwingDisplay) os.getDisplay();
                    try {
                        // invokeAndWait ensures the panel exists and is attached before execute
                        // starts. Any failure here is swallowed and execution goes ahead.
                        javax.swing.SwingUtilities.invokeAndWait(() -> {
                            appPanel = new javax.swing.JPanel(null); appPanel.setOpaque(false);
                            javax.swing.JPanel root = sd.getPanel();
                            
                            final javax.swing.JPanel panel = appPanel;
                            java.awt.event.ComponentAdapter resizeAdapter = new java.awt.event.ComponentAdapter() {
                                @Override
                                public void componentResized(java.awt.event.ComponentEvent e) {
                                    // Once the panel has been detached by a later run or by
                                    // closeCurrentApp, the listener removes itself at the next
                                    // resize, so old listeners do not pile up.
                                    if (panel.getParent() != root) { root.removeComponentListener(this); return; }
                                    // Keeps the panel below the 54-unit top bar of a 320-unit-high
                                    // layout, scaled to the root's real height. Example: a 640 px
                                    // root gives physY=108.
                                    int physY = (int) Math.round(54.0 * root.getHeight() / 320.0);
                                    panel.setBounds(0, physY, root.getWidth(), root.getHeight() - physY);
                                }
                            };
                            // Index 0 places the panel above the root's other children in Swing's
                            // stacking order.
                            root.add(appPanel, 0);
                            // Called directly with null so the panel gets its bounds at once,
                            // without waiting for a resize event.
                            root.addComponentListener(resizeAdapter); resizeAdapter.componentResized(null);
                            interpreter.setRootContainer(appPanel);
                        });
                    } catch (Exception e) {}
                }
                
                // Executa o código C
                try {
                    // Blocks this thread until the program ends, throws, or is stopped.
                    interpreter.execute(content);
                } catch (Exception e) {  
                    // Mostra o erro em um modal e espera a confirmação
                    if (!subWindows.isEmpty()) synchronized (printfLock) {
                        alertMessage = "Erro ao executar script: " + e.getMessage();
                        waitingForPrintf = true;
                        while (waitingForPrintf && isRunning) {
                            try { printfLock.wait(100); } catch (Exception ex) { java.lang.Thread.currentThread().interrupt(); }
                        }
                    }
                    consoleOutput.add("Erro ao executar script: " + e.getMessage());
                    break; // Caso haja erro no código C, interrompe o loop
                }
                
                // Reseta o estado para a próxima execução do C
                waitingForInput = false; waitingForPrintf = false;
                if (consoleInput != null) { consoleInput.value = ""; consoleInput.focused = false; }
                
                // --- Espera pelo ESPAÇO para rodar novamente ---
                waitingForRunAgain = true;
                synchronized (runLock) {
                    // updateAppRunning clears waitingForRunAgain under runLock and notifies.
                    // stopExecutionThread interrupts this wait, which throws and breaks the loop.
                    while (waitingForRunAgain && isRunning) {
                        try { runLock.wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                    }
                }
                
                // Encerra se a execução foi interrompida durante a espera
                if (Thread.currentThread().isInterrupted() || !isRunning) break;
                
                // Remove o painel antigo para a próxima execução recriar tudo do zero
                if (appPanel != null && os.getDisplay() instanceof SwingDisplay) {
                    final javax.swing.JPanel oldPanel = appPanel;
                    // The old panel is removed later on the Swing event thread; the next pass
                    // builds a new one before it executes again.
                    SwingUtilities.invokeLater(() -> {
                        if (oldPanel.getParent() != null) {
                            oldPanel.getParent().remove(oldPanel);
                            ((SwingDisplay)os.getDisplay()).getPanel().repaint();
                        }
                    });
                }
            }
            
            // O loop se encerrou, libera a flag de execução
            if (executionThread == Thread.currentThread()) isRunning = false;
        });
        // A daemon thread, so a program that never ends does not keep the JVM alive.
        executionThread.setDaemon(true); executionThread.start();
    }

    /**
     * Interrupts the thread and drops its reference without waiting for it to end. The null
     * reference fails the loop's identity check, and the false isRunning releases the printfLock
     * waits within 100 ms.
     */
    private void stopExecutionThread() {
        if (executionThread != null && executionThread.isAlive()) {
            executionThread.interrupt();
            executionThread = null;
        }
        isRunning = false; // Sinaliza para o loop de execução parar de reiniciar
    }
        
    /**
     * Handles, in order: Escape, Space to rerun, window close buttons, console scrolling, the
     * input modal, the alert modal, panel repaint, then console typing. Each modal branch returns
     * early, so nothing after it runs while a prompt is showing.
     */
    private void updateAppRunning(int mx, int my, boolean pressed, int key, char c, Input input) {
        currentInputState = input;
        // In input-modal mode updateAll passes key 0, so Escape does not reach this check then.
        if (key == KeyEvent.VK_ESCAPE) {
            stopExecutionThread();
            closeCurrentApp();
            state = STATE_OUTROS;
            rebuildUI();
            return;
        }

        // ========================================================
        // Pressionou ESPAÇO para rodar de novo?
        // ========================================================
        if (waitingForRunAgain && key == KeyEvent.VK_SPACE) {
            // Clears the screen and releases the loop thread under runLock, matching the wait in
            // runScript.
            synchronized (runLock) {
                // Limpa tudo do ecrã
                consoleOutput.clear(); 
                subWindows.clear();
                runScrollY = 0; 
                waitingForRunAgain = false; 
                runLock.notifyAll(); // Acorda a thread do motor do C!
            }
            return; // Interrompe a leitura do resto do teclado
        }

        // Close buttons are handled before the prompt branches, so a window can be closed while a
        // prompt is pending.
        for (SubWindow sw : subWindows) sw.closeBtn.handleInput(input);

        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();
        
        // Each console line is 20 px tall; the wheel scrolls 40 px per notch and Up and Down
        // scroll 40 px per press.
        int maxRunScroll = Math.max(0, (consoleOutput.size() * 20) - (H - 100));
        runScrollY += input.getMouseScroll() * 40;

        if (key == KeyEvent.VK_UP || key == 38) runScrollY -= 40;
        else if (key == KeyEvent.VK_DOWN || key == 40) runScrollY += 40;
        
        if (maxRunScroll > 0)
            runScrollY = LayoutApp.handleScrollbarDrag(input, W - 15, 60, 8, H - 100, runScrollY, maxRunScroll);
        if (runScrollY < 0) runScrollY = 0;
        if (runScrollY > maxRunScroll) runScrollY = maxRunScroll;


        // --- INTERRUPÇÃO DO SCANF ---
        if (waitingForInput && !subWindows.isEmpty()) {
            if (currentInputModal == null) {
                currentInputModal = new InputModal("Entrada necessária:", "Enter para confirmar");
                // Ocupa a tela inteira usando o W e H dinâmicos
                currentInputModal.Left = 0; currentInputModal.Top = 0;
                currentInputModal.Width = W; currentInputModal.Height = H;
                
                currentInputModal.onConfirm = () -> {
                    synchronized (scanfLock) {
                        scanfResult = currentInputModal.value;
                        scanfReady = true;
                        waitingForInput = false;
                        currentInputModal = null;
                        scanfLock.notifyAll(); 
                    }
                };
                currentInputModal.onCancel = () -> {
                    synchronized (scanfLock) {
                        scanfResult = ""; scanfReady = true; waitingForInput = false;
                        currentInputModal = null; scanfLock.notifyAll(); 
                    }
                };
            }
            // Focuses the console field too, although the modal receives the input.
            if (consoleInput != null) consoleInput.focused = true; 
            currentInputModal.handleInput(input);
            return; 
        }

        // --- INTERRUPÇÃO DO PRINTF ---
        if (waitingForPrintf && !subWindows.isEmpty()) {
            // The modal is built lazily once per alert; a dismiss key clears the flag and wakes
            // the interpreter thread waiting in appendConsole.
            if (currentAlertModal == null) {
                currentAlertModal = new Modal(W, H, Math.min(W - 40, 400), 200, "Mensagem do Programa");
            }
            if (key == KeyEvent.VK_ENTER || key == KeyEvent.VK_SPACE || key == KeyEvent.VK_ESCAPE) {
                synchronized (printfLock) {
                    waitingForPrintf = false; currentAlertModal = null; printfLock.notifyAll(); 
                }
            }
            return; 
        }

        // Queues a panel repaint on every frame while input is pending or graphics have produced
        // output.
        if (waitingForInput || (hasGraphics && consoleOutput.size() > 0)) {
            javax.swing.JPanel panel = appPanel;
            if (panel != null) SwingUtilities.invokeLater(()->panel.repaint());
        }        

        // Lógica do Scanf normal se não houver modal na tela
        if (key == KeyEvent.VK_ENTER) {
            String val = consoleInput != null ? consoleInput.value : "";
            if (consoleInput != null) consoleInput.value = "";
            consoleOutput.add("> " + val);
            runScrollY = Math.max(0, consoleOutput.size() * 20 - 200);
            
            synchronized (scanfLock) {
                scanfResult = val;
                scanfReady = true;
                waitingForInput = false;
                scanfLock.notifyAll(); 
            }
        } else if (consoleInput != null && key == KeyEvent.VK_BACK_SPACE && consoleInput.value.length() > 0) {
            consoleInput.value = consoleInput.value.substring(0, consoleInput.value.length() - 1);
        } else if (consoleInput != null && c >= 32 && c != 127 && !Character.isISOControl(c)) {
            consoleInput.value += c;
        }
    }

    // =========================================================================
    // RENDER
    // =========================================================================
    private void renderAll(Display display) {
        int W = display.getWidth();
        int H = display.getHeight();

        if (state == STATE_OUTROS) {
            // Fundo Drawer Unificado
            int[] BG_TOP={25,25,28}; int[] BG_BOT={35,35,40};
            // Draws a vertical gradient, then a black overlay at alpha 160 to darken it.
            new Backdrop(0,0,W,H,new int[]{BG_TOP[0]-5,BG_TOP[1]-5,BG_TOP[2]+5},new int[]{BG_BOT[0],BG_BOT[1],BG_BOT[2]}, true).render(display);
            Backdrop overlay = new Backdrop(0, 0, W, H, new int[]{0, 0, 0});
            overlay.alpha = 160; overlay.render(display);

            int COLS=6; 
            int cellW = Math.min(76, W/COLS); 
            int lateralSpace = (W - (COLS*cellW)) / 2;
            int searchW=280, searchH=46, searchX=(W-searchW)/2, searchY=32;
            
            // Botão voltar
            exitBtn.Left=lateralSpace; exitBtn.Width=cellW; exitBtn.Top=searchY+(searchH-exitBtn.Height)/2;
            
            Panel searchPanel = new Panel(searchX,searchY,searchW,searchH); searchPanel.radius=searchH/2;
            searchPanel.color=new int[]{255,255,255}; searchPanel.alpha=40; searchPanel.lineColor=new int[]{255,255,255}; searchPanel.lineAlpha=80; searchPanel.render(display);
            
            VectorIconWidget vi=new VectorIconWidget(searchX+16,searchY+15,16,"search"); vi.color=new int[]{255,255,255}; vi.render(display);
            
            String displayQuery = searchQuery; boolean isEmpty = displayQuery.isEmpty();
            // The cursor blinks every 500 ms; an empty query shows the placeholder instead.
            if(!isEmpty) { boolean blink=(System.currentTimeMillis()%1000)<500; if(blink) displayQuery+="|"; } else displayQuery="Pesquisar...";
            Label searchLabel = new Label(searchX+45,searchY,searchW-55,displayQuery); searchLabel.Height=searchH; searchLabel.fontName="SansSerif"; searchLabel.fontStyle=0; searchLabel.fontSize=18; searchLabel.color=isEmpty?new int[]{220,220,225}:Theme.TEXT_PRIMARY; searchLabel.render(display);

            List<String> filteredFiles = new ArrayList<>();
            for (String file : cFiles) {
                String nameApp = file.substring(file.lastIndexOf('/') + 1)
                                  .replace(".C", "").replace(".c", "");
                if (!searchQuery.isEmpty() && !nameApp.toLowerCase().contains(searchQuery.toLowerCase())) continue;
                filteredFiles.add(file);
            }

            int gridTop = searchY+searchH+lateralSpace; int gridBot = H-lateralSpace; int cellH = 86; 

            if(filteredFiles.isEmpty()) {
                // The message tells "no files at all" apart from "no match for the query".
                Label emptyLbl = new Label(0, gridTop+50, W, cFiles.isEmpty()?"Nenhum app por aqui ainda.":"Nada encontrado para \""+searchQuery+"\".");
                emptyLbl.TextAlignment=1; emptyLbl.color=Theme.TEXT_MUTED; emptyLbl.render(display);
            }

            int maxScroll = Math.max(0, ((filteredFiles.size() + COLS - 1) / COLS) * cellH - (gridBot - gridTop));
            // Clamped here too because the list can shrink, for example after a rescan, between
            // updates.
            if(outrosScrollY>maxScroll) outrosScrollY=maxScroll; if(outrosScrollY<0) outrosScrollY=0;

            // Clips tiles to the grid area so scrolled rows do not cover the search pill.
            display.setClip(0, gridTop, W, gridBot-gridTop);

            for(int i=0; i<filteredFiles.size(); i++) {
                String file = filteredFiles.get(i);
                String nameApp = file.substring(file.lastIndexOf('/') + 1)
                                  .replace(".C", "").replace(".c", "");
                
                int col = i % COLS;
                int row = i / COLS;
                int itemsInRow = Math.min(COLS, filteredFiles.size() - (row * COLS));
                int startX = (W - (itemsInRow * cellW)) / 2;
                
                int cx = startX + (col * cellW);
                int cy = gridTop + (row * cellH) - outrosScrollY; 
                // The hovered tile takes the highlight; the keyboard selection shows only when
                // nothing is hovered.
                boolean selected = (hoveredAppButton==i) || (hoveredAppButton==-1 && selectedAppIndex==i);

                int hash=Math.abs(nameApp.hashCode());
                // The top colour comes from the name and the bottom colour from the full path, so
                // files with the same name in different folders differ at the bottom.
                int[] colorTop={(hash%155)+100,((hash/2)%155)+100,((hash/3)%155)+100};
                int hash2=Math.abs(file.hashCode());
                int[] colorBot={(hash2%155)+100,((hash2/2)%155)+100,((hash2/3)%155)+100};
                
                GradientIconTile tile = new GradientIconTile(cx, cy, cellW, cellH, nameApp, colorTop, colorBot);
                tile.iconName = "ide"; tile.pillColor = new int[]{255,255,255}; tile.pillAlpha = 45; tile.labelColor = new int[]{255,255,255}; tile.labelAlpha = 220;
                boolean isPinned = false;
                // Checks the launcher's pin list for each tile on every frame to set the pin
                // badge.
                for (com.telrolin.app.launcher.LauncherApp.AppEntry entry : com.telrolin.app.launcher.LauncherApp.APPS) {
                    if ("FILE_C".equals(entry.type) && file.equals(entry.target)) { isPinned = true; break; }
                }
                tile.pinned = isPinned;                
                tile.render(display, selected);
            }
            
            display.clearClip();
            if (maxScroll > 0) LayoutApp.drawScrollbar(display, W - 15, gridTop, 8, gridBot-gridTop, outrosScrollY, maxScroll);

        } else if (state == STATE_APP_RUNNING) {
            // The running view draws the header, the console, the bottom bar, the windows and then
            // the modals, so later items cover earlier ones.
            new Backdrop(0, 0, W, H, Theme.BG_BASE, Theme.BG_SURFACE, true).render(display);
            
            // Top bar oculta sujeira do engine
            Panel topOverlay = new Panel(0, 0, W, 54); topOverlay.radius = 0; topOverlay.color = Theme.BG_BASE; topOverlay.alpha = 255; topOverlay.bordered = false; topOverlay.render(display);
            
            Theme.drawWindowHeader(display, currentAppName, false);

            // Status de rodando no canto direito
            if (isRunning) {
                // Shown while isRunning is true, which includes the wait for Space between runs.
                int[] A_GREEN = {50, 200, 100};
                StatusBadge runningBadge = new StatusBadge(W-100, 26, "● Rodando");
                runningBadge.bgColor = A_GREEN; runningBadge.fgColor = new int[]{255, 255, 255}; runningBadge.padX=12; runningBadge.padY=4; runningBadge.render(display);
            }

            // The console occupies the area from y=60 down to 44 px above the bottom, which is
            // kept for the input bar or the rerun hint.
            int startY = 60;
            int bottomReserve = 44;

            display.setClip(10, startY, W - 20, H - startY - bottomReserve);
            // The first line starts 10 px below the console top, shifted up by the scroll offset.
            int y = startY + 10 - runScrollY;
            for (String line : consoleOutput) {
                Label l = new Label(20, y, W - 40, line);
                l.color = Theme.TEXT_PRIMARY; l.fontName = "Monospaced"; l.fontSize = 14; 
                l.render(display);
                y += 20;
            }
            display.clearClip();

            int maxRunScroll = Math.max(0, (consoleOutput.size() * 20) - (H - 60 - bottomReserve));
            if (maxRunScroll > 0) new Scrollbar(W - 15, 60, 8, H - 60 - bottomReserve, runScrollY, maxRunScroll).render(display);

            // LÓGICA DA ÁREA DE BAIXO (Input ou Mensagem de Espera)
            if (waitingForRunAgain) {
                // MANDA MENSAGEM DE "PRESSIONE ESPAÇO"
                Panel bottomBar = new Panel(0, H - bottomReserve, W, bottomReserve);
                // While waiting for a rerun, the bottom bar shows the Space hint instead of the
                // input field.
                bottomBar.radius = 0; bottomBar.color = Theme.BG_SURFACE; bottomBar.alpha = 230; bottomBar.bordered = false; bottomBar.render(display);
                
                Label lbl = new Label(20, H - bottomReserve + 12, W - 40, "[Pressione ESPAÇO para rodar novamente]");
                lbl.color = Theme.TEXT_MUTED; lbl.fontName = "Monospaced";
                lbl.render(display);
            } 
            else if (waitingForInput && consoleInput != null) {
                // RENDERIZA A CAIXA DE DIGITAÇÃO NORMALMENTE
                Panel bottomBar = new Panel(0, H - bottomReserve, W, bottomReserve);
                bottomBar.radius = 0; bottomBar.color = Theme.BG_SURFACE; bottomBar.alpha = 230; bottomBar.bordered = false; bottomBar.render(display);
                // consoleInput gets its bounds only here, each time the input bar is drawn.
                consoleInput.x = 14; consoleInput.y = H - bottomReserve + 8; consoleInput.w = W - 28; consoleInput.h = 28;
                consoleInput.render(display);
            }

            // Each window's image is drawn only on a SwingDisplay; other displays show the frame
            // and close button only.
            for (SubWindow sw : subWindows) {
                sw.modal.render(display);
                sw.closeBtn.render(display);
                if (display instanceof SwingDisplay) {
                   ((SwingDisplay)display).drawBufferedImage(sw.img, sw.modal.x + 4, sw.modal.y + 34, sw.img.getWidth(), sw.img.getHeight());
                }
            }

            // The prompt modals are drawn last so they cover the console and the windows.
            if (waitingForInput && currentInputModal != null) {
                currentInputModal.render(display);
            }

            if (waitingForPrintf && currentAlertModal != null) {
                currentAlertModal.render(display);
                currentAlertModal.renderBody(display, alertMessage, 40);
                currentAlertModal.renderHint(display, "Pressione ENTER ou ESPAÇO para continuar");
            }
        }
    }

    /**
     * Stops the loop thread and removes its panel so neither outlives the app.
     */
    @Override public void onDestroy() {
        stopExecutionThread();
        closeCurrentApp();
    }
}
