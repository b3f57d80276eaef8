/*
 * Implements a note editor: init prepares the notes folder and editor state, buildScreen wires a
 * NotepadCanvas whose Actions callbacks and key events change the editor fields, and syncCanvas
 * copies those fields onto the canvas and rebuilds its layout after each change. A Mode value
 * routes keystrokes to text editing, the file list, file naming, the password prompt, the AI
 * prompt or the AI result. Disk work (save, load, delete, encrypted save and open) runs on the
 * shared executor behind a preloader overlay that each task clears in its finally block. AI
 * requests, host export and read-aloud run on their own threads. The UI callbacks and these
 * background tasks share the lines list, the cursor, currentFile, dirty and securePassword.
 */
package com.telrolin.app.notepad;

import com.telrolin.app.filemanager.FileManagerApp;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.feedback.AlertModalWidget;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.feedback.TrafficLights;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor de texto Aurora com notas salvas em USUARIO/Documents/AuroraNotes.
 */
public class NotepadApp implements Application, AiActionReceiver {

    /**
     * Set only in init; every storage call, including getNotesDir, goes through it, so no storage
     * method can run before init.
     */
    private OperatingSystem os;
    private Screen screen;
    private NotepadCanvas canvas;

    /**
     * The constant names must match NotepadCanvas.Mode one for one, because syncCanvas converts
     * with valueOf(mode.name()), which throws for a name the canvas enum lacks.
     */
    private enum Mode { EDITING, FILE_LIST, NAMING_FILE, PASSWORD_PROMPT, AI_PROMPT, AI_RESULT }
    private Mode mode = Mode.EDITING;
    /**
     * Text buffer for the NAMING_FILE prompt; isRenamingFile decides whether Enter renames the
     * open note or starts a new empty one.
     */
    private String typedFileName = "";
    private boolean isRenamingFile = false;
    private String typedPassword = "";
    private boolean isOpeningSecure = false; // Se true, estamos abrindo, se false, salvando
    /**
     * Holds the .sec name chosen in the list until the password is accepted; currentFile changes
     * only after a successful decrypt.
     */
    private String pendingOpenFile = "";
    private boolean passwordError = false;
    /**
     * Password of the open encrypted note; saveFile encrypts with it when the name ends in .sec,
     * and loadFile resets it to null.
     */
    private String securePassword = null;

    private String aiPrompt = "";
    private String aiResponseText = "";
    private boolean isAiLoading = false;
    private String aiError = "";
    /**
     * Scroll offset for the AI result view, stepped by 20 per arrow key and floored at 0, with no
     * upper bound here.
     */
    private int aiResultScroll = 0;

    // --- Estado do Editor ---
    private boolean isReading = false;
    /**
     * Incremented each time read-aloud starts; an older reading thread sees a different value,
     * stops its loop and does not clear isReading for the newer run.
     */
    private volatile int readingGeneration = 0;
    /**
     * The wscript process speaking the current line on Windows; stopping the reading destroys it.
     */
    private Process readingProcess = null;
    /**
     * Display lines of the note; init, loadContentWithWordWrap and the empty-buffer paths always
     * leave at least one entry, so lines.get(cursorLine) has a target.
     */
    private List<String> lines = new ArrayList<>();
    private int cursorLine = 0;
    private int cursorCol = 0;
    /**
     * The caret flips at most once per 500 ms, and only when syncCanvas or handleKey runs; there
     * is no timer in this class.
     */
    private long lastCaretBlink = 0;
    private boolean caretVisible = true;
    /**
     * The default name also works as a "no file requested" marker that createExamplesIfEmpty
     * replaces with Diario.txt.
     */
    private String currentFile = "nota.txt";
    /**
     * Set by every text edit; a true value triggers a save before switching files, before naming a
     * new file, on Esc-exit and on destroy.
     */
    private boolean dirty = false;
    
    /**
     * Names listed by loadFileList; fileListSelectedIdx, hoveredFileIndex and onFileSelect all
     * index into this array.
     */
    private String[] savedFiles = new String[0];
    private final TrafficLights trafficLights = new TrafficLights(18, 39);
    private int fileListSelectedIdx = 0;
    /**
     * -1 means no file row is hovered.
     */
    private int hoveredFileIndex = -1;
    private static final int LINE_H = 28;
    /**
     * The zoom buttons change this in steps of 2 within 10..64; the wrap width calculations do not
     * use it.
     */
    private int fontSize = 14;
    private int sidebarScrollY = 0;

    // Constantes de Layout (Pixels)
    private static final int SIDEBAR_WIDTH = 130;
    private static final int SIDEBAR_ITEM_HEIGHT = 32;
    private static final int PAPER_X = 150;
    private static final int PAPER_Y = 35;
    /**
     * Captured once in init; both wrap-width calculations derive their character limit from
     * screenW.
     */
    private int screenW, screenH;

    // Códigos de tecla
    private static final int KEY_ESC = 27;
    private static final int KEY_ENTER = 10;
    private static final int KEY_BACKSPACE = 8;
    private static final int KEY_UP = 38;
    private static final int KEY_DOWN = 40;
    private static final int KEY_LEFT = 37;
    private static final int KEY_RIGHT = 39;

    public NotepadApp() {}
    /**
     * The name may be relative to the notes folder or a full storage path starting with USUARIO/;
     * loadFile accepts both.
     */
    public NotepadApp(String fileToOpen) { this.currentFile = fileToOpen; }

    /**
     * Creates the folder on first use, so any caller, including a background task, can rely on it
     * existing afterwards.
     */
    private String getNotesDir() {
        String dir = "USUARIO/Documents/AuroraNotes";
        if (!os.getStorage().exists(dir)) os.getStorage().createDirectory(dir);
        return dir;
    }

    // --- Ciclo de Vida ---

    @Override
    public void init(OperatingSystem os) {
        // Order matters: createExamplesIfEmpty may replace currentFile before loadFile reads it.
        // loadFile runs before buildScreen, so no overlay is shown, and syncCanvas returns early
        // until the canvas exists.
        this.os = os;
        this.screenW = os.getDisplay().getWidth();
        this.screenH = os.getDisplay().getHeight();
        this.lines.clear();
        this.lines.add("");
        this.cursorLine = 0;
        this.cursorCol  = 0;
        this.mode = Mode.EDITING;
        createExamplesIfEmpty();
        loadFileList();
        loadFile(currentFile);
        buildScreen();
    }

    /**
     * Writes three sample notes once, guarded by a marker file written last; if any write throws,
     * the exception is ignored, no marker exists and the next init tries the whole block again.
     */
    private void createExamplesIfEmpty() {
        String dir = getNotesDir();
        String markerPath = dir + "/.examples_created";
        if (!os.getStorage().exists(markerPath)) {
            try {
                // Exemplo 1
                String d1 = "Querido diário,\n\nHoje eu descobri o Aurora OS! É um sistema incrível, os agentes de IA me ajudam muito nos estudos!";
                try (OutputStream os_ = os.getStorage().writeFile(dir + "/Diario.txt", false)) { os_.write(d1.getBytes(StandardCharsets.UTF_8)); }
                
                // Exemplo 2
                String d2 = "1. Fazer o dever de matemática\n2. Arrumar o quarto\n3. Alimentar o cachorro\n4. Jogar videogame com a galera!";
                try (OutputStream os_ = os.getStorage().writeFile(dir + "/Lembretes.txt", false)) { os_.write(d2.getBytes(StandardCharsets.UTF_8)); }

                // Exemplo 3
                String d3 = "Ideia 1: Um robô que faz meu dever de casa.\nIdeia 2: Uma mochila a jato movida a suco de uva.\nIdeia 3: Óculos raio-X para achar doces.";
                try (OutputStream os_ = os.getStorage().writeFile(dir + "/Ideias.txt", false)) { os_.write(d3.getBytes(StandardCharsets.UTF_8)); }

                try (OutputStream os_ = os.getStorage().writeFile(markerPath, false)) { os_.write(1); }
                // The switch happens only in the run that creates the examples, so later launches
                // without a file argument open nota.txt.
                if ("nota.txt".equals(this.currentFile)) this.currentFile = "Diario.txt"; // nenhum arquivo pedido
            } catch (Exception ignored) {}
        }
    }

    @Override
    public Screen getScreen() { return screen; }

    @Override
    public void onDestroy() {
        // saveFile only submits the write, so the file is written on the executor after onDestroy
        // returns.
        if (dirty) saveFile();
        // Goes through toggleReading so the speech process is destroyed and the flag cleared.
        if (isReading) toggleReading();
    }

    @Override
    public void processAiCommand(String command) {
        if (screen != null) {
            PreloaderOverlay overlay = new PreloaderOverlay("Processando IA", "O Bloco de Notas está processando seu pedido...");
            screen.overlay = overlay;

            com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
                try {
                    com.telrolin.core.ai.AiChatService ai = new com.telrolin.core.ai.AiChatService(os);
                    ai.setAnonymous(true);
                    ai.setSystemPrompt("Você é o agente do Bloco de Notas. Responda o que você faria em resposta ao comando do usuário. Se não for possível executar agora, explique que esta integração é simulada por enquanto.");
                    com.telrolin.core.ai.AiResponse resp = ai.process(command);
                    // A null response or null fullText is shown as a fixed error message instead
                    // of failing.
                    String text = resp != null && resp.fullText != null ? resp.fullText : "Erro na resposta da IA.";

                    AlertModalWidget alert = new AlertModalWidget();
                    alert.Title = "Resultado IA (Bloco de Notas)";
                    alert.Message = text;
                    alert.Visible = true;
                    // Dismissing the alert removes the overlay; on an exception the overlay is
                    // cleared at once and nothing is shown.
                    alert.onOk = () -> screen.overlay = null;
                    screen.overlay = alert;
                } catch (Exception e) {
                    Log.warn("AiAction", "AI processing failed", e);
                    screen.overlay = null;
                }
            });
        }
    }

    // --- Construção da UI ---

    private void buildScreen() {
        // Each Actions method maps a canvas event onto editor state and, where it changes
        // anything, ends with syncCanvas; onMouseScroll and onHover do nothing here.
        canvas = new NotepadCanvas();
        canvas.trafficLights = this.trafficLights;
        canvas.actions = new NotepadCanvas.Actions() {
            public void onNew() { newFile(); }
            public void onSave() { saveFile(); }
            // Start and stop are separate guards, so a repeated click never restarts a running
            // reading or stops a stopped one.
            public void onToggleRead() { if (!isReading) toggleReading(); }
            public void onStopRead() { if (isReading) toggleReading(); }
            // Reopening the list reloads the names from disk and puts the selection back at the
            // top.
            public void onFileList() { loadFileList(); fileListSelectedIdx = 0; hoveredFileIndex = -1; mode = Mode.FILE_LIST; syncCanvas(); }
            // Mirrors Enter in handleFileListInput. An out-of-range index is ignored without a
            // resync. A dirty note is saved first; saveFile captures its text and name before
            // returning, so the following load cannot change what gets written.
            public void onFileSelect(int idx) {
                if (idx >= 0 && idx < savedFiles.length) {
                    if (dirty) saveFile();
                    String selected = savedFiles[idx];
                    // Encrypted notes must go through the password prompt; processSecureOpen later
                    // reads pendingOpenFile.
                    if (selected.endsWith(".sec")) {
                        pendingOpenFile = selected;
                        isOpeningSecure = true;
                        typedPassword = "";
                        passwordError = false;
                        mode = Mode.PASSWORD_PROMPT;
                    } else {
                        loadFile(selected);
                        mode = Mode.EDITING;
                    }
                    syncCanvas();
                }
            }
            public void onImport() { openImport(); }
            public void onExport() { exportFileToHost(); }
            // Opens the password prompt in save mode; Enter then calls processSecureSave instead
            // of processSecureOpen.
            public void onProtect() { mode = Mode.PASSWORD_PROMPT; typedPassword = ""; isOpeningSecure = false; passwordError = false; syncCanvas(); }
            public void onAiPrompt() { mode = Mode.AI_PROMPT; aiPrompt = ""; aiError = ""; isAiLoading = false; syncCanvas(); }
            public void onAiApply() { applyWrappedAiResponse(); }
            public void onAiClose() { mode = Mode.EDITING; syncCanvas(); }
            // Prefills the prompt with the current name so Enter without edits keeps it and just
            // saves.
            public void onTitleClick() { mode = Mode.NAMING_FILE; isRenamingFile = true; typedFileName = currentFile; syncCanvas(); }
            public void onDelete() { deleteFile(); }
            // Example: 14 becomes 16, 18, and so on up to 64; zooming out stops at 10.
            public void onZoomIn() { fontSize = Math.min(64, fontSize + 2); syncCanvas(); }
            public void onZoomOut() { fontSize = Math.max(10, fontSize - 2); syncCanvas(); }
            // The column is kept but clamped to the clicked line, e.g. column 12 on a 5-character
            // line becomes 5. The caret is forced visible and its blink timer reset so it shows
            // right after the click.
            public void onPaperClick(int lineIdx) {
                if (lineIdx >= 0 && lineIdx < lines.size()) {
                    cursorLine = lineIdx;
                    cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
                    caretVisible = true; lastCaretBlink = System.currentTimeMillis();
                }
                syncCanvas();
            }
            public void onClose() { os.exitCurrentApplication(); }
            public void onSidebarScroll(int newY) { sidebarScrollY = newY; syncCanvas(); }
            public void onMouseScroll(int delta, boolean overSidebar) { }
            // The offset is used as a line index without clamping, so later lines.get(cursorLine)
            // calls depend on the canvas sending a value within the lines list; cursorCol is not
            // adjusted.
            public void onPaperScroll(int newOffset) { 
                cursorLine = newOffset;
                syncCanvas(); 
            }
            public void onHover(int hovered) { }
            public void onKey(int key, char c) { handleKey(key, c); }
        };
        
        // The canvas gets its state and layout before it is added to the new screen.
        syncCanvas();

        screen = new Screen();
        screen.Title = "Bloco de Notas";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = screenW; screen.Height = screenH;
        screen.addComponent(canvas, 0, 0);
    }

    /**
     * Copies every field the canvas draws and rebuilds its layout. The lines list is passed by
     * reference, so the canvas reads the same list the editor mutates. It is called from UI
     * callbacks and from background tasks, and the null check covers calls made before
     * buildScreen.
     */
    private void syncCanvas() {
        if (canvas == null) return;
        long now = System.currentTimeMillis();
        // Example: after a flip at t=1000 ms, a sync at 1400 leaves the caret as is and one at
        // 1600 flips it again.
        if (now - lastCaretBlink > 500) { caretVisible = !caretVisible; lastCaretBlink = now; }
        canvas.lines = lines; canvas.fontSize = fontSize;
        canvas.cursorLine = cursorLine; canvas.cursorCol = cursorCol;
        canvas.caretVisible = caretVisible; canvas.currentFile = currentFile;
        canvas.dirty = dirty;
        // Requires the two Mode enums to share constant names.
        canvas.mode = NotepadCanvas.Mode.valueOf(mode.name());
        canvas.sidebarScrollY = sidebarScrollY; canvas.isReading = isReading;
        canvas.savedFiles = savedFiles; canvas.fileListSelectedIdx = fileListSelectedIdx;
        canvas.hoveredFileIndex = hoveredFileIndex; canvas.typedFileName = typedFileName;
        canvas.isRenamingFile = isRenamingFile;
        canvas.typedPassword = typedPassword; canvas.passwordError = passwordError;
        canvas.isOpeningSecure = isOpeningSecure;
        canvas.aiPrompt = aiPrompt; canvas.aiError = aiError;
        canvas.isAiLoading = isAiLoading; canvas.aiResponseText = aiResponseText;
        canvas.aiResultScroll = aiResultScroll;
        canvas.buildLayout(screenW, screenH);
    }

    /**
     * Dispatches by mode; every modal branch returns, so keys typed into a prompt never reach the
     * note text. Esc is checked first in each branch, and Enter and Backspace match either the key
     * code or the character.
     */
    private void handleKey(int key, char c) {
        long now = System.currentTimeMillis();
        if (now - lastCaretBlink > 500) { caretVisible = !caretVisible; lastCaretBlink = now; }

        if (mode == Mode.FILE_LIST) { 
            handleFileListInput(key, c); 
            syncCanvas(); 
            return; 
        }

        if (mode == Mode.NAMING_FILE) {
            if (key == KEY_ESC) { mode = Mode.EDITING; syncCanvas(); return; }
            if (key == KEY_ENTER || c == '\n' || c == '\r') {
                if (!typedFileName.isEmpty()) {
                    // A rename keeps .sec for an encrypted note; everything else gets .txt.
                    // Example: new name "Plano" becomes "Plano.txt", and renaming cofre.sec to
                    // "cofre2" gives "cofre2.sec". The check is case-insensitive, so "PLANO.TXT"
                    // is kept as typed.
                    String ext = isRenamingFile && currentFile.endsWith(".sec") ? ".sec" : ".txt";
                    if (!typedFileName.toLowerCase().endsWith(ext)) typedFileName += ext;
                    
                    // currentFile switches first and is restored if a different file already has
                    // the new name or renameTo fails. Names equal ignoring case may proceed. If
                    // the old file was never written, only the name changes. The buffer is then
                    // saved under whichever name remains.
                    if (isRenamingFile) {
                        String oldFile = currentFile;
                        currentFile = typedFileName;
                        try {
                            String oldPath = getNotesDir() + "/" + oldFile;
                            String newPath = getNotesDir() + "/" + currentFile;
                            if (!oldFile.equalsIgnoreCase(currentFile) && os.getStorage().exists(newPath)) {
                                currentFile = oldFile;
                            } else if (os.getStorage().exists(oldPath)) {
                                // java.io.File needs host paths, so both storage paths are
                                // resolved before the rename.
                                java.io.File src = new java.io.File(os.getStorage().resolveAbsolutePath(oldPath));
                                java.io.File dest = new java.io.File(os.getStorage().resolveAbsolutePath(newPath));
                                if (!src.renameTo(dest)) currentFile = oldFile;
                            }
                        } catch (Exception e) {
                            com.telrolin.core.util.Log.warn("NotepadApp", "Rename failed", e);
                        }
                        dirty = true;
                        saveFile();
                    } else {
                        // New-note branch: the previous note is saved if dirty, then the buffer is
                        // emptied under the new name; nothing is written until the next save.
                        if (dirty) saveFile();
                        currentFile = typedFileName;
                        lines.clear(); lines.add("");
                        cursorLine = 0; cursorCol = 0; dirty = false;
                    }
                }
                // An empty name just returns to editing with nothing changed.
                mode = Mode.EDITING; syncCanvas(); return;
            }
            if (key == KEY_BACKSPACE || c == '\b' || c == 127) {
                if (typedFileName.length() > 0)
                    typedFileName = typedFileName.substring(0, typedFileName.length() - 1);
                syncCanvas(); return;
            }
            // Accepts printable characters except '/' and '\', so a typed name contains no path
            // separators.
            if (c >= 32 && c != 127 && !Character.isISOControl(c) && c != '/' && c != '\\')
                typedFileName += c;
            syncCanvas(); return;
        }

        // The mode stays PASSWORD_PROMPT after Enter; the background task switches to EDITING only
        // on success, so a failed attempt leaves the prompt open for another try.
        if (mode == Mode.PASSWORD_PROMPT) {
            if (key == KEY_ESC) { mode = Mode.EDITING; passwordError = false; syncCanvas(); return; }
            if (key == KEY_ENTER || c == '\n' || c == '\r') {
                if (isOpeningSecure) {
                    processSecureOpen();
                } else {
                    processSecureSave();
                }
                syncCanvas();
                return;
            }
            if (key == KEY_BACKSPACE || c == '\b' || c == 127) {
                if (typedPassword.length() > 0)
                    typedPassword = typedPassword.substring(0, typedPassword.length() - 1);
                // Any edit to the password clears the error flag so the message disappears once
                // the user retypes.
                passwordError = false;
                syncCanvas();
                return;
            }
            if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                typedPassword += c;
                passwordError = false;
            }
            syncCanvas();
            return;
        }

        if (mode == Mode.AI_PROMPT) {
            if (key == KEY_ESC) { mode = Mode.EDITING; syncCanvas(); return; }
            if (key == KEY_ENTER || c == '\n' || c == '\r') {
                // Enter is ignored while the prompt is empty or a request is running, so only one
                // AI request runs at a time.
                if (!aiPrompt.isEmpty() && !isAiLoading) processAiRequest();
                syncCanvas(); return;
            }
            if (key == KEY_BACKSPACE || c == '\b' || c == 127) {
                if (aiPrompt.length() > 0) aiPrompt = aiPrompt.substring(0, aiPrompt.length() - 1);
                syncCanvas(); return;
            }
            if (c >= 32 && c != 127 && !Character.isISOControl(c)) aiPrompt += c;
            syncCanvas(); return;
        }

        if (mode == Mode.AI_RESULT) {
            if (key == KEY_ESC) { mode = Mode.EDITING; syncCanvas(); return; }
            // Up is floored at 0; Down has no limit here.
            if (key == KEY_UP) aiResultScroll = Math.max(0, aiResultScroll - 20);
            if (key == KEY_DOWN) aiResultScroll += 20;
            syncCanvas(); return;
        }

        if (key == KEY_ESC) { 
            // The save is only submitted before exit; the write finishes on the executor.
            if (dirty) saveFile(); 
            os.exitCurrentApplication(); 
            return; 
        }

        // Every text-changing key sets dirty; cursor movement does not.
        if (key == KEY_ENTER || c == '\n' || c == '\r') { splitLine(); dirty = true; syncCanvas(); return; }
        if (key == KEY_BACKSPACE || c == '\b' || c == 127) { deleteChar(); dirty = true; syncCanvas(); return; }
        if (key == KEY_UP) { moveCursor(-1, 0); syncCanvas(); return; }
        if (key == KEY_DOWN) { moveCursor(1, 0); syncCanvas(); return; }
        if (key == KEY_LEFT) { moveCursor(0, -1); syncCanvas(); return; }
        if (key == KEY_RIGHT) { moveCursor(0, 1); syncCanvas(); return; }

        if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
            insertChar(c); dirty = true; syncCanvas();
        }
    }

    /**
     * The caller runs syncCanvas afterwards. With an empty list only Esc has an effect, and Up or
     * Down keep the index within 0..length-1.
     */
    private void handleFileListInput(int key, char c) {
        if (key == KEY_ESC) { mode = Mode.EDITING; return; }
        if (savedFiles.length > 0) {
            if (key == KEY_UP)   fileListSelectedIdx = Math.max(0, fileListSelectedIdx - 1);
            else if (key == KEY_DOWN) fileListSelectedIdx = Math.min(savedFiles.length - 1, fileListSelectedIdx + 1);
            else if (key == KEY_ENTER || c == '\n') {
                if (fileListSelectedIdx >= 0 && fileListSelectedIdx < savedFiles.length) {
                    if (dirty) saveFile();
                    String selected = savedFiles[fileListSelectedIdx];
                    // Same routing as onFileSelect: .sec files wait for a password, others load
                    // directly.
                    if (selected.endsWith(".sec")) {
                        pendingOpenFile = selected;
                        isOpeningSecure = true;
                        typedPassword = "";
                        passwordError = false;
                        mode = Mode.PASSWORD_PROMPT;
                    } else {
                        loadFile(selected);
                        mode = Mode.EDITING;
                    }
                }
            }
        }
    }

    /**
     * Example: "hello" with the cursor at column 2 becomes "he" and "llo", and the cursor moves to
     * the start of "llo". The Math.min calls keep a column past the end from throwing.
     */
    private void splitLine() {
        String line   = lines.get(cursorLine);
        String before = line.substring(0, Math.min(cursorCol, line.length()));
        String after  = line.substring(Math.min(cursorCol, line.length()));
        lines.set(cursorLine, before);
        lines.add(cursorLine + 1, after);
        cursorLine++;
        cursorCol = 0;
    }

    private void deleteChar() {
        if (cursorCol > 0) {
            String line = lines.get(cursorLine);
            lines.set(cursorLine, line.substring(0, cursorCol - 1) + line.substring(Math.min(cursorCol, line.length())));
            cursorCol--;
        } else if (cursorLine > 0) {
            String prev = lines.get(cursorLine - 1);
            String curr = lines.remove(cursorLine);
            cursorLine--;
            cursorCol = prev.length();
            lines.set(cursorLine, prev + curr);
        }
    }

    /**
     * Hard limit per line is (screenW - 130 - 80) / 9, e.g. a 1280-pixel screen allows 1070 / 9 =
     * 118 characters. When the line is full it is split at the cursor first, so the character goes
     * to column 0 of the new line and any text after the cursor moves down with it.
     */
    private void insertChar(char c) {
        int maxW = screenW - SIDEBAR_WIDTH - 80;
        int approxCharW = 9; // fontSize=14 monospaced approx
        int maxChars = maxW / approxCharW;

        String line = lines.get(cursorLine);
        if (line.length() + 1 > maxChars) {
            splitLine();
            line = lines.get(cursorLine);
        }

        int col = Math.min(cursorCol, line.length());
        lines.set(cursorLine, line.substring(0, col) + c + line.substring(col));
        cursorCol++;
    }

    /**
     * Vertical moves stay within the first and last line and clamp the column to the new line's
     * length. Horizontal moves stay within the current line, so Left at column 0 and Right at the
     * end do nothing.
     */
    private void moveCursor(int dLine, int dCol) {
        if (dLine != 0) {
            cursorLine = Math.max(0, Math.min(lines.size() - 1, cursorLine + dLine));
            cursorCol  = Math.min(cursorCol, lines.get(cursorLine).length());
        } else {
            String line = lines.get(cursorLine);
            cursorCol = Math.max(0, Math.min(line.length(), cursorCol + dCol));
        }
    }


    /**
     * The text is snapshotted here with '\n' after every line, together with the name and
     * password, so edits made after the call do not change the write. The file is encrypted only
     * when the name ends in .sec and a password is set; otherwise the plain text is written.
     */
    private void saveFile() {
        if (screen != null) {
            screen.overlay = new PreloaderOverlay("Salvando...", "Gravando arquivo no disco");
        }
        syncCanvas();

        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        final String fileName = currentFile;
        final String password = securePassword;

        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            try {
                String path = getNotesDir() + "/" + fileName;
                String data = fileName.endsWith(".sec") && password != null
                        ? com.telrolin.core.system.CryptoUtils.encrypt(sb.toString(), password) : sb.toString();
                try (java.io.OutputStream osStream = os.getStorage().writeFile(path, false)) {
                    // A null stream from storage skips the write without an error.
                    if (osStream != null) {
                        osStream.write(data.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                Log.warn("NotepadApp", "Failed to save file: " + fileName, e);
            } finally {
                // Runs whether or not the write succeeded: dirty is cleared, the file list
                // refreshed and the overlay removed.
                dirty = false;
                loadFileList();
                if (screen != null) {
                    screen.overlay = null;
                }
                syncCanvas();
            }
        });
    }

    /**
     * Deletes the open note without saving pending edits, then opens the first non-.sec name in
     * the refreshed list, in listDirectory order. If none is found, it starts an empty nota.txt
     * buffer.
     */
    private void deleteFile() {
        if (screen != null) {
            screen.overlay = new PreloaderOverlay("Excluindo...", "Removendo arquivo do disco");
        }
        syncCanvas();

        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            try {
                String path = getNotesDir() + "/" + currentFile;
                if (os.getStorage().exists(path)) {
                    os.getStorage().delete(path);
                }
            } catch (Exception e) {
                Log.warn("NotepadApp", "Failed to delete file: " + currentFile, e);
            } finally {
                dirty = false;
                loadFileList();
                String next = null;
                // Encrypted notes are skipped because opening them needs the password prompt.
                for (String f : savedFiles) if (!f.endsWith(".sec")) { next = f; break; }
                if (next != null) {
                    currentFile = next;
                    loadFile(currentFile);
                } else {
                    currentFile = "nota.txt";
                    lines.clear(); lines.add("");
                    cursorLine = 0; cursorCol = 0;
                }
                if (screen != null) {
                    screen.overlay = null;
                }
                syncCanvas();
            }
        });
    }

    /**
     * Only opens the naming prompt; the buffer is reset when Enter confirms the name in handleKey.
     */
    private void newFile() {
        mode = Mode.NAMING_FILE;
        isRenamingFile = false;
        typedFileName = "";
        syncCanvas();
    }

    /**
     * Paths starting with USUARIO/ are used as they are; other names are relative to the notes
     * folder. currentFile becomes the last path segment, e.g. "USUARIO/Desktop/a.txt" gives
     * "a.txt", so later saves go to the notes folder. If the file is missing, the buffer and name
     * stay unchanged.
     */
    private void loadFile(String filename) {
        if (screen != null) {
            screen.overlay = new PreloaderOverlay("Abrindo...", "Lendo arquivo do disco");
        }
        syncCanvas();

        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            try {
                String path = filename;
                if (!path.startsWith("USUARIO/")) {
                    path = getNotesDir() + "/" + filename;
                }
                if (os.getStorage().exists(path)) {
                    try (java.io.InputStream is = os.getStorage().readFile(path)) {
                        if (is != null) {
                            byte[] bytes = is.readAllBytes();
                            String content = new String(bytes, StandardCharsets.UTF_8);
                            loadContentWithWordWrap(content);
                            int slashIndex = filename.lastIndexOf('/');
                            this.currentFile = slashIndex >= 0 ? filename.substring(slashIndex + 1) : filename;
                            // A plainly loaded note has no password, so later saves are not
                            // encrypted.
                            securePassword = null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.warn("NotepadApp", "Failed to load file: " + filename, e);
            } finally {
                if (screen != null) {
                    screen.overlay = null;
                }
                syncCanvas();
            }
        });
    }

    /**
     * Runs on the caller's thread, including inside executor tasks. Only .txt, .bak and .sec names
     * are kept, and any failure leaves an empty list.
     */
    private void loadFileList() {
        try {
            List<String> files = os.getStorage().listDirectory(getNotesDir());
            List<String> txt = new ArrayList<>();
            for (String f : files) if (f.endsWith(".txt") || f.endsWith(".bak") || f.endsWith(".sec")) txt.add(f);
            this.savedFiles = txt.toArray(new String[0]);
        } catch (Exception e) {
            Log.warn("NotepadApp", "Failed to list saved files", e);
            this.savedFiles = new String[0];
        }
    }

    /**
     * Rebuilds lines from text: one trailing newline is dropped to match saveFile's format, and
     * split with -1 keeps empty lines. Long lines are cut at the last space at or before index
     * maxChars; without one, a hard cut is made at maxChars. The cut pieces become separate lines,
     * so a later save writes them as separate lines.
     */
    private void loadContentWithWordWrap(String content) {
        lines.clear();
        if (content.endsWith("\n")) content = content.substring(0, content.length() - 1); // cada linha salva termina em \n
        int maxW = screenW - SIDEBAR_WIDTH - 80;
        int approxCharW = 9;
        int maxChars = maxW / approxCharW;

        for (String line : content.split("\n", -1)) {
            String remainder = line;
            while (!remainder.isEmpty()) {
                int len = remainder.length();
                if (len > maxChars) {
                    // Try to wrap at word boundary
                    int fitLen = maxChars;
                    // Example with maxChars 10: "aaaa bbbbbb cc" finds the space at 4 and gives
                    // "aaaa", then after dropping one space "bbbbbb cc" (9 characters) fits whole.
                    int spaceIdx = remainder.lastIndexOf(' ', fitLen);
                    if (spaceIdx > 0) {
                        len = spaceIdx;
                    } else {
                        len = fitLen; // Fallback: hard wrap if no space
                    }
                }
                lines.add(remainder.substring(0, len));
                remainder = remainder.substring(len);
                if (remainder.startsWith(" ")) {
                    // Only one space is dropped, so extra spaces stay at the start of the next
                    // piece.
                    remainder = remainder.substring(1); // Skip wrapped space
                }
            }
            // The inner loop adds nothing for an empty source line, so it is added here to keep
            // blank lines.
            if (line.isEmpty()) {
                lines.add("");
            }
        }
        if (lines.isEmpty()) lines.add("");
        // The cursor ends at the end of the last line.
        cursorLine = lines.size() - 1;
        cursorCol = lines.get(cursorLine).length();
    }

    /**
     * Replaces the whole buffer with the AI text, marks it unsaved and returns to editing; it is
     * called both by the Apply button and directly after a successful request.
     */
    private void applyWrappedAiResponse() {
        loadContentWithWordWrap(aiResponseText);
        dirty = true;
        mode = Mode.EDITING;
        syncCanvas();
    }

    /**
     * An empty password only raises the error flag and keeps the prompt. The text is snapshotted
     * now; the task encrypts it with typedPassword when it runs. A name without .sec loses every
     * ".txt" and gains ".sec", e.g. diario.txt becomes diario.sec and notas.bak becomes
     * notas.bak.sec.
     */
    private void processSecureSave() {
        if (typedPassword.isEmpty()) {
            passwordError = true;
            return;
        }

        if (screen != null) {
            screen.overlay = new PreloaderOverlay("Salvando Seguro...", "Criptografando e gravando");
        }
        syncCanvas();

        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');

        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            String encrypted = com.telrolin.core.system.CryptoUtils.encrypt(sb.toString(), typedPassword);
            try {
                String oldPath = getNotesDir() + "/" + currentFile;
                // Muda extensão para .sec se não for já
                if (!currentFile.endsWith(".sec")) {
                    currentFile = currentFile.replace(".txt", "") + ".sec";
                }
                String path = getNotesDir() + "/" + currentFile;
                try (java.io.OutputStream osStream = os.getStorage().writeFile(path, false)) {
                    if (osStream != null) {
                        osStream.write(encrypted.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // The old file is removed only when the names differ and both files exist, so a
                // failed write never deletes the only copy.
                if (!oldPath.equals(path) && os.getStorage().exists(path) && os.getStorage().exists(oldPath)) os.getStorage().delete(oldPath);
                dirty = false;
                // Keeping the password lets later saveFile calls re-encrypt the note under the
                // same key.
                securePassword = typedPassword;
                mode = Mode.EDITING;
                passwordError = false;
            } catch (Exception e) {
                Log.warn("NotepadApp", "Failed to save encrypted file: " + currentFile, e);
                passwordError = true;
            } finally {
                loadFileList();
                if (screen != null) {
                    screen.overlay = null;
                }
                syncCanvas();
            }
        });
    }

    /**
     * Decrypts pendingOpenFile with the typed password. A missing file, a null stream or an
     * exception from reading or decrypting sets passwordError and leaves the prompt open for
     * another try.
     */
    private void processSecureOpen() {
        if (typedPassword.isEmpty()) {
            passwordError = true;
            return;
        }

        if (screen != null) {
            screen.overlay = new PreloaderOverlay("Abrindo Seguro...", "Lendo e descriptografando");
        }
        syncCanvas();

        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            try {
                String path = getNotesDir() + "/" + pendingOpenFile;
                if (os.getStorage().exists(path)) {
                    try (java.io.InputStream is = os.getStorage().readFile(path)) {
                        if (is != null) {
                            byte[] bytes = is.readAllBytes();
                            String content = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                            String decrypted = com.telrolin.core.system.CryptoUtils.decrypt(content, typedPassword);

                            loadContentWithWordWrap(decrypted);
                            // Name, password and mode change only after the content has been
                            // decrypted and loaded.
                            currentFile = pendingOpenFile;
                            securePassword = typedPassword;
                            mode = Mode.EDITING;
                            passwordError = false;
                        } else {
                            passwordError = true;
                        }
                    }
                } else {
                    passwordError = true;
                }
            } catch (Exception e) {
                Log.warn("NotepadApp", "Failed to decrypt file: " + pendingOpenFile, e);
                passwordError = true;
            } finally {
                if (screen != null) {
                    screen.overlay = null;
                }
                syncCanvas();
            }
        });
    }

    /**
     * The note text is sent twice, in the system prompt and after the user's request. A shortText
     * containing "Erro" is shown as an error. Otherwise the reply replaces the note at once
     * through applyWrappedAiResponse. A null response ends in the catch with the generic message.
     */
    private void processAiRequest() {
        isAiLoading  = true;
        aiError      = "";
        String prompt = aiPrompt;

        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        String currentText = sb.toString();

        new Thread(() -> {
            try {
                com.telrolin.core.ai.AiChatService ai = new com.telrolin.core.ai.AiChatService(os);
                ai.setAnonymous(true);
                String sysPrompt =
                    "Você é um assistente de redação e análise no aplicativo Bloco de Notas.\n" +
                    "TEXTO ATUAL:\n" + currentText + "\n\n" +
                    "Baseado nisso, forneça o texto corrigido, novo texto ou a análise pedida.\n" +
                    "Retorne o texto final de forma clara.";
                ai.setSystemPrompt(sysPrompt);

                String fullPrompt = prompt + "\n\n--- TEXTO DA NOTA (" + currentFile + ") ---\n" + currentText;
                com.telrolin.core.ai.AiResponse resp = ai.process(fullPrompt);

                if (resp.shortText != null && resp.shortText.contains("Erro")) {
                    aiError = resp.shortText;
                } else {
                    aiResponseText = resp.fullText.trim();
                    if (aiResponseText.startsWith("```")) {
                        // Strips a surrounding code fence, e.g. "```text\nOlá\n```" becomes "Olá":
                        // the leading fence with optional language letters and newline, then a
                        // trailing fence.
                        aiResponseText = aiResponseText.replaceAll("^```[a-zA-Z]*\\n?", "").replaceAll("```$", "").trim();
                    }
                    applyWrappedAiResponse();
                }
            } catch (Exception e) {
                Log.warn("NotepadApp", "AI request failed", e);
                aiError = "Ops! Não consegui falar com a IA agora. Tente de novo.";
            } finally {
                // Cleared in finally, so Enter in the AI prompt works again after both success and
                // failure.
                isAiLoading = false;
                syncCanvas();
            }
        }).start();
    }

    /**
     * Shows a native save dialog on its own thread with the note name prefilled. Cancelling, which
     * leaves getFile null, writes nothing. The buffer is written as plain text with '\n' after
     * every line, whatever the note's extension.
     */
    private void exportFileToHost() {
        new Thread(() -> {
            try {
                java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Exportar para o Computador", java.awt.FileDialog.SAVE);
                fd.setFile(currentFile);
                fd.setVisible(true);
                if (fd.getFile() != null) {
                    String path = fd.getDirectory() + fd.getFile();
                    StringBuilder sb2 = new StringBuilder();
                    for (String l : lines) sb2.append(l).append('\n');
                    java.nio.file.Files.write(java.nio.file.Paths.get(path), sb2.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                Log.warn("NotepadApp", "Failed to export note to host", e);
            }
        }).start();
    }

    /**
     * Starts the file manager and opens its import dialog; this editor receives no result from it.
     */
    private void openImport() {
        FileManagerApp app = new FileManagerApp();
        os.launchApplication(app);
        app.openImportDialog();
    }

    /**
     * Stopping clears the flag, destroys the speech process and, on Windows, also runs taskkill on
     * every wscript.exe. Starting bumps the generation and reads a snapshot of the lines on a new
     * thread. The loop ends when the flag is cleared or a newer run begins.
     */
    private void toggleReading() {
        if (isReading) {
            isReading = false;
            if (readingProcess != null) {
                readingProcess.destroy();
                if (com.telrolin.core.engine.AuroraSandbox.isWindows()) {
                    try {
                        Runtime.getRuntime().exec("taskkill /F /IM wscript.exe");
                    } catch (Exception ignored) {}
                }
            }
            syncCanvas(); return;
        }
        isReading = true; syncCanvas();
        final int gen = ++readingGeneration;
        new Thread(() -> {
            List<String> snapshot = new ArrayList<>(lines);
            for (int i = 0; i < snapshot.size() && isReading && gen == readingGeneration; i++) {
                String raw = snapshot.get(i).trim();
                // Blank lines and lines made only of dashes or box-drawing dashes are not read.
                if (raw.isEmpty() || raw.matches("[-─]+")) continue;
                // Characters other than letters, digits and basic punctuation become spaces, runs
                // of whitespace collapse, and a period is added if the text lacks one. Example:
                // "Tarefa #1 — lavar" becomes "Tarefa 1 lavar.".
                String text = raw
                    .replaceAll("[^\\p{L}\\p{N} .,;:!?'()-]+", " ")
                    .replaceAll("\\s{2,}", " ").trim();
                if (text.isEmpty()) continue;
                if (!text.matches(".*[.!?]$")) text += ".";
                // Quotes and backslashes are removed because the text is placed inside a quoted
                // VBScript string literal.
                text = text.replace("\"", " ").replace("\\", " ");
                // The cursor follows the line being read, clamped because the live list may have
                // changed since the snapshot.
                cursorLine = Math.min(i, lines.size() - 1);
                cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
                if (com.telrolin.core.engine.AuroraSandbox.isWindows()) {
                    try {
                        java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"), "tts_enc.vbs");
                        try (java.io.FileWriter fw = new java.io.FileWriter(f, StandardCharsets.UTF_8)) {
                            // The same temp script file is rewritten for each line, and waitFor
                            // blocks until that line has been spoken, so lines are read one after
                            // another.
                            fw.write("Dim s\nSet s = CreateObject(\"SAPI.SpVoice\")\ns.Rate = 0\ns.Volume = 100\ns.Speak \"" + text + "\", 8\n");
                        }
                        readingProcess = Runtime.getRuntime().exec("wscript //B \"" + f.getAbsolutePath() + "\"");
                        readingProcess.waitFor();
                    } catch (Exception e) {
                        Log.warn("NotepadApp", "Text-to-speech playback failed", e);
                    }
                } else { try { Thread.sleep(text.length() * 50L); } catch (Exception ignored) {} }
            }
            // Only the run whose generation is still current clears isReading; syncCanvas runs in
            // every case because it is outside the if.
            if (gen == readingGeneration) isReading = false; syncCanvas();
        }).start();
    }
}
