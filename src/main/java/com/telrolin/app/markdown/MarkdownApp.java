/*
 * Implements a note editor that keeps one note in memory as a list of display lines, edits it from
 * key events, and stores notes in a fixed storage folder as plain or encrypted files. The mode
 * field decides how each key and canvas action is handled. After every state change, syncCanvas
 * copies the app's fields onto MarkdownCanvas and rebuilds its layout, and the canvas reports
 * clicks back through an Actions object. Disk work, decryption, AI requests and speech run off the
 * calling thread, usually behind a PreloaderOverlay that each task's finally block removes. A
 * daemon thread rebuilds a word-to-files index every ten seconds, and a reading thread speaks the
 * note line by line.
 */
package com.telrolin.app.markdown;

import com.telrolin.app.filemanager.FileManagerApp;
import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.core.engine.AuroraSandbox;
import com.telrolin.core.system.CryptoUtils;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.feedback.AlertModalWidget;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.feedback.TrafficLights;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bloco de Notas */
public class MarkdownApp implements Application, AiActionReceiver {
    /**
     * Assigned in init. Every storage, display and launch call goes through it, so the methods
     * that touch storage need init to have run first.
     */
    private OperatingSystem os;
    private Screen screen;
    /**
     * Created in buildScreen. syncCanvas returns early while it is null, so state changes made
     * before the screen exists only update fields.
     */
    private MarkdownCanvas canvas;

    /**
     * The constant names must match MarkdownCanvas.Mode one for one, because syncCanvas converts
     * with valueOf(mode.name()), which throws IllegalArgumentException for a name the other enum
     * lacks.
     */
    private enum Mode { EDITING, PREVIEW, GRAPH_VIEW, FILE_LIST, NAMING_FILE, PASSWORD_PROMPT, AI_PROMPT, AI_RESULT }
    private Mode mode = Mode.EDITING;

    // File naming and password prompt state
    private String typedFileName = "";
    private boolean isRenamingFile = false; // true if renaming existing file, false if creating a new file
    /**
     * Text typed at the password prompt. It is the key both for opening and for protecting a note,
     * and is reset to empty whenever the prompt is opened.
     */
    private String typedPassword = "";
    /**
     * Chooses what Enter does at the password prompt: true decrypts pendingOpenFile, false
     * encrypts the current note.
     */
    private boolean isOpeningSecure = false;
    /**
     * The .sec name picked from the list, held until the password is confirmed. currentFile
     * switches to it only after a successful decrypt.
     */
    private String pendingOpenFile = "";
    /**
     * Tells the canvas to show the wrong-password state. Set on an empty password or a failed
     * secure open or save, and cleared by any further typing.
     */
    private boolean passwordError = false;
    /**
     * Password of the open .sec note. saveFile reuses it, so ordinary saves of a .sec note are
     * written encrypted again. Set only after a successful secure open or secure save.
     */
    private String securePassword = "";

    // Prompt IA state
    private String aiPrompt = "";
    /**
     * Model reply with any leading and trailing code fence removed. applyWrappedAiResponse
     * replaces the note with this text.
     */
    private String aiResponseText = "";
    /**
     * True while a request thread is running. Enter at the AI prompt is ignored until the thread's
     * finally block clears it.
     */
    private boolean isAiLoading = false;
    private String aiError = "";
    /**
     * Moved in steps of 20 by Up and Down in AI_RESULT mode. It is floored at zero here, with no
     * upper bound.
     */
    private int aiResultScroll = 0;

    /**
     * True while the reading thread should keep speaking. Clearing it makes that thread stop
     * before its next line.
     */
    private boolean isReading = false;
    /**
     * Incremented each time reading starts. A reading thread runs only while its captured value
     * still matches, so a thread from an earlier start stops and cannot reset isReading for a
     * newer one. Being volatile makes the change visible across threads.
     */
    private volatile int readingGeneration = 0;
    /**
     * The speech process for the line now being read on Windows. It is destroyed when reading is
     * stopped.
     */
    private Process readingProcess = null;
    /**
     * Interrupted in onDestroy. The interrupt ends the generator loop while that loop is sleeping.
     */
    private Thread wordGraphThread;
    
    // Word graph map: word -> set of files containing it
    private Map<String, Set<String>> wordGraphMap = new HashMap<>();

    /**
     * The note text, one entry per displayed line. init, loadContentWithWordWrap and deleteFile
     * each leave at least one entry, and deleteChar only removes a line above another. The canvas
     * is given this same list object rather than a copy.
     */
    private List<String> lines = new ArrayList<>();
    /**
     * Caret line index into lines. Every path that changes it clamps it to 0..size-1.
     */
    private int cursorLine = 0;
    /**
     * Caret column within the caret line. It may equal the line length, which means the caret sits
     * after the last character.
     */
    private int cursorCol = 0;
    /**
     * caretVisible flips only when syncCanvas or handleKey runs more than 500 ms after this time,
     * so the blink rate depends on how often those methods are called.
     */
    private long lastCaretBlink = 0;
    private boolean caretVisible = true;
    /**
     * File name relative to the notes folder. When the example notes are first created, the
     * default is replaced by Diario.md.
     */
    private String currentFile = "nota.md";
    /**
     * Set by edits and cleared after saving. It is checked before switching files, on Esc and on
     * destroy to decide whether to call saveFile.
     */
    private boolean dirty = false;
    /**
     * Names shown in the file list, refreshed by loadFileList. fileListSelectedIdx and the indices
     * the canvas reports point into this array.
     */
    private String[] savedFiles = new String[0];
    private final TrafficLights trafficLights = new TrafficLights(18, 39);
    /**
     * Selected row of the file list. Keyboard moves keep it between 0 and savedFiles.length - 1.
     */
    private int fileListSelectedIdx = 0;
    private int hoveredFileIndex = -1;

    // Layout metrics
    private static final int LINE_H = 28;
    /**
     * Text size, changed in steps of 2 by the zoom actions and kept between 10 and 64.
     */
    private int fontSize = 14;
    private int sidebarScrollY = 0;

    private static final int SIDEBAR_WIDTH = 130;
    private static final int SIDEBAR_ITEM_HEIGHT = 32;
    private static final int PAPER_X = SIDEBAR_WIDTH + 20; // 150
    private static final int PAPER_Y = 35;
    /**
     * Display size, read once in init. The wrap width used by insertChar and
     * loadContentWithWordWrap is derived from screenW.
     */
    private int screenW, screenH;

    /**
     * Key codes compared with the key argument. The handlers also test the char for Enter and
     * Backspace, so either form of the event is accepted.
     */
    private static final int KEY_ESC = 27;
    private static final int KEY_ENTER = 10;
    private static final int KEY_BACKSPACE = 8;
    private static final int KEY_UP = 38;
    private static final int KEY_DOWN = 40;
    private static final int KEY_LEFT = 37;
    private static final int KEY_RIGHT = 39;

    public MarkdownApp() { }

    /**
     * Opens the given name at init instead of the default. loadFile reads a name starting with
     * USUARIO/ as a full storage path.
     */
    public MarkdownApp(String fileToOpen) { this.currentFile = fileToOpen; }

    /**
     * Returns the fixed notes folder and creates it if it is missing. Every path in this class is
     * this folder plus '/' plus a file name, except a USUARIO/ path passed to loadFile.
     */
    private String getNotesDir() {
        String dir = "USUARIO/Markdown";
        if (!os.getStorage().exists(dir)) {
            os.getStorage().createDirectory(dir);
        }
        return dir;
    }

    /**
     * The order matters. Examples are written before the list is read so they appear in it, and
     * before loadFile so the default name can already have switched to Diario.md. screen is still
     * null when loadFile runs, so no loading overlay is shown for this first open.
     */
    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.screenW = os.getDisplay().getWidth();
        this.screenH = os.getDisplay().getHeight();
        // Start with one empty line so the caret indices are valid before the loaded text arrives
        // from the executor.
        lines.clear();
        lines.add("");
        cursorLine = 0; cursorCol = 0;
        mode = Mode.EDITING;
        createExamplesIfEmpty();
        loadFileList();
        loadFile(currentFile);
        buildScreen();
        startWordGraphGenerator();
    }

    /**
     * The thread sleeps before each pass, so the first index appears about ten seconds after init.
     * An interrupt ends the loop; any other exception is logged and the loop continues. As a
     * daemon thread it does not keep the JVM alive.
     */
    private void startWordGraphGenerator() {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(10000); // every 10 seconds
                    generateWordGraph();
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    Log.warn("MarkdownApp", "Error generating word graph", e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
        wordGraphThread = t;
    }

    /**
     * Builds a new map from lower-cased words to the .md and .txt files that contain them, writes
     * it as JSON to word_graph.json in the notes folder, and only then assigns it to wordGraphMap.
     * The canvas therefore gets either the old map or the complete new one. A file that cannot be
     * read is skipped silently.
     */
    private void generateWordGraph() throws Exception {
        Map<String, Set<String>> wordMap = new HashMap<>();
        List<String> files = os.getStorage().listDirectory(getNotesDir());
        for (String f : files) {
            if (!f.endsWith(".md") && !f.endsWith(".txt")) continue;
            try (InputStream is = os.getStorage().readFile(getNotesDir() + "/" + f)) {
                if (is != null) {
                    String content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                    // Java's \W treats accented letters as non-word characters by default. So
                    // "diário" splits into "di" and "rio", both of which the length filter then
                    // drops. A leading separator produces an empty first token, which the same
                    // filter also removes.
                    String[] words = content.toLowerCase().split("\\W+");
                    for (String w : words) {
                        // Keeps tokens of four or more characters and drops three common words.
                        // For example, "hoje eu descobri" yields only "hoje" and "descobri".
                        if (w.length() >= 4 && !w.equals("para") && !w.equals("como") && !w.equals("isso")) {
                            // A set per word lists each file once, however often the word appears
                            // in it.
                            wordMap.computeIfAbsent(w, k -> new HashSet<>()).add(f);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Format JSON
        StringBuilder json = new StringBuilder("{\n");
        // Entries are joined with ",\n" by tracking the first one. They follow HashMap iteration
        // order, not sorted order. Keys and file names are written exactly as they are.
        boolean first = true;
        for (Map.Entry<String, Set<String>> entry : wordMap.entrySet()) {
            if (!first) json.append(",\n");
            json.append("  \"").append(entry.getKey()).append("\": [");
            boolean firstFile = true;
            for (String file : entry.getValue()) {
                if (!firstFile) json.append(", ");
                json.append("\"").append(file).append("\"");
                firstFile = false;
            }
            json.append("]");
            first = false;
        }
        json.append("\n}");
        // Overwrites the previous index because append is false. The .json name is neither indexed
        // on the next pass nor shown by loadFileList.
        try (OutputStream osStream = os.getStorage().writeFile(getNotesDir() + "/word_graph.json", false)) {
            if (osStream != null) {
                osStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        this.wordGraphMap = wordMap;
        // Redraws only when the graph is on screen. Other modes pick up the new map at their next
        // syncCanvas.
        if (mode == Mode.GRAPH_VIEW) {
            syncCanvas();
        }
    }

    /**
     * Writes three sample notes once per notes folder, guarded by a marker file rather than by
     * checking whether the folder is empty. Any exception stops the remaining writes silently. The
     * marker is written last, so a failure before it lets the next init try again and rewrite the
     * samples.
     */
    private void createExamplesIfEmpty() {
        String dir = getNotesDir();
        String markerPath = dir + "/.examples_created";
        if (!os.getStorage().exists(markerPath)) {
            try {
                String d1 = "Querido diário,\n\nHoje eu descobri o Aurora OS! É um sistema incrível, os agentes de IA me ajudam muito nos estudos!";
                try (OutputStream osStream = os.getStorage().writeFile(dir + "/Diario.md", false)) {
                    osStream.write(d1.getBytes(StandardCharsets.UTF_8));
                }

                String d2 = "1. Fazer o dever de matemática\n2. Arrumar o quarto\n3. Alimentar o cachorro\n4. Jogar videogame com a galera!";
                try (OutputStream osStream = os.getStorage().writeFile(dir + "/Lembretes.md", false)) {
                    osStream.write(d2.getBytes(StandardCharsets.UTF_8));
                }

                String d3 = "Ideia 1: Um robô que faz meu dever de casa.\nIdeia 2: Uma mochila a jato movida a suco de uva.\nIdeia 3: Óculos raio-X para achar doces.";
                try (OutputStream osStream = os.getStorage().writeFile(dir + "/Ideias.md", false)) {
                    osStream.write(d3.getBytes(StandardCharsets.UTF_8));
                }

                // Write marker file so we don't overwrite user edits in future opens
                try (OutputStream osStream = os.getStorage().writeFile(markerPath, false)) {
                    // Only the marker's existence is checked, so a single byte is enough content.
                    osStream.write(1);
                }
                if ("nota.md".equals(currentFile)) currentFile = "Diario.md"; // choose Diario.md by default (nenhum arquivo pedido)
            } catch (Exception e) { }
        }
    }

    @Override
    public Screen getScreen() { return screen; }

    /**
     * Saves unsaved text, stops any reading, and interrupts the index thread. The save is
     * submitted to the executor, so its write finishes after this method returns.
     */
    @Override
    public void onDestroy() {
        if (dirty) saveFile();
        if (isReading) toggleReading(); // stop any text-to-speech playback
        if (wordGraphThread != null) wordGraphThread.interrupt();
    }

    /**
     * Handles a command delivered through AiActionReceiver. It shows a loader, asks an anonymous
     * AiChatService on the shared executor, then replaces the loader with an alert holding the
     * reply; OK clears the overlay. The note itself is not changed. Nothing happens before the
     * screen is built.
     */
    @Override
    public void processAiCommand(String command) {
        if (screen != null) {
            PreloaderOverlay overlay = new PreloaderOverlay("Processando IA", "O Bloco de Notas está processando seu pedido...");
            screen.overlay = overlay;

            AuroraGlobals.getExecutor().submit(() -> {
                try {
                    AiChatService ai = new AiChatService(os);
                    ai.setAnonymous(true);
                    ai.setSystemPrompt("Você é o agente do Bloco de Notas. Responda o que você faria em resposta ao comando do usuário. Se não for possível executar agora, explique que esta integração é simulada por enquanto.");
                    AiResponse resp = ai.process(command);
                    // Shows a fixed error text when the response or its full text is null.
                    String text = resp != null && resp.fullText != null ? resp.fullText : "Erro na resposta da IA.";
                    AlertModalWidget alert = new AlertModalWidget();
                    alert.Title = "Resultado IA (Bloco de Notas)";
                    alert.Message = text;
                    alert.Visible = true;
                    alert.onOk = () -> { screen.overlay = null; };
                    screen.overlay = alert;
                } catch (Exception e) {
                    Log.warn("AiAction", "AI processing failed", e);
                    // Clears the loader on failure so it does not stay on screen.
                    screen.overlay = null;
                }
            });
        }
    }

    /**
     * Creates the canvas, connects each canvas action to a method of this class, and puts the
     * canvas alone on a full-display Screen at the origin.
     */
    private void buildScreen() {
        canvas = new MarkdownCanvas();
        canvas.trafficLights = trafficLights;
        canvas.actions = new MarkdownCanvas.Actions() {
            @Override public void onNew() { MarkdownApp.this.newFile(); }
            @Override public void onSave() { MarkdownApp.this.saveFile(); }
            @Override public void onToggleRead() { if (!MarkdownApp.this.isReading) MarkdownApp.this.toggleReading(); }
            @Override public void onStopRead() { if (MarkdownApp.this.isReading) MarkdownApp.this.toggleReading(); }
            // EDITING and PREVIEW swap with each other, and GRAPH_VIEW goes to PREVIEW. In any
            // other mode the mode stays the same and the canvas only redraws.
            @Override public void onTogglePreview() {
                if (MarkdownApp.this.mode == Mode.EDITING) MarkdownApp.this.mode = Mode.PREVIEW;
                else if (MarkdownApp.this.mode == Mode.PREVIEW) MarkdownApp.this.mode = Mode.EDITING;
                else if (MarkdownApp.this.mode == Mode.GRAPH_VIEW) MarkdownApp.this.mode = Mode.PREVIEW;
                MarkdownApp.this.syncCanvas();
            }
            // EDITING or PREVIEW go to GRAPH_VIEW, and GRAPH_VIEW returns to EDITING. Other modes
            // are left unchanged.
            @Override public void onToggleGraph() {
                if (MarkdownApp.this.mode == Mode.EDITING || MarkdownApp.this.mode == Mode.PREVIEW) MarkdownApp.this.mode = Mode.GRAPH_VIEW;
                else if (MarkdownApp.this.mode == Mode.GRAPH_VIEW) MarkdownApp.this.mode = Mode.EDITING;
                MarkdownApp.this.syncCanvas();
            }
            // Reloads the listing so newly saved or deleted files show up, and resets the
            // selection and hover.
            @Override public void onFileList() {
                MarkdownApp.this.loadFileList();
                MarkdownApp.this.fileListSelectedIdx = 0;
                MarkdownApp.this.hoveredFileIndex = -1;
                MarkdownApp.this.mode = Mode.FILE_LIST;
                MarkdownApp.this.syncCanvas();
            }
            // Ignores an out-of-range index. Otherwise it saves pending edits first, sends .sec
            // files through the password prompt with pendingOpenFile set, and loads other files
            // directly. This is the same logic as Enter in handleFileListInput.
            @Override public void onFileSelect(int idx) {
                if (idx >= 0 && idx < MarkdownApp.this.savedFiles.length) {
                    if (MarkdownApp.this.dirty) (MarkdownApp.this).saveFile();
                    String selected = MarkdownApp.this.savedFiles[idx];
                    if (selected.endsWith(".sec")) {
                        MarkdownApp.this.pendingOpenFile = selected;
                        MarkdownApp.this.isOpeningSecure = true;
                        MarkdownApp.this.typedPassword = "";
                        MarkdownApp.this.passwordError = false;
                        MarkdownApp.this.mode = Mode.PASSWORD_PROMPT;
                    } else {
                        MarkdownApp.this.loadFile(selected);
                        MarkdownApp.this.mode = Mode.EDITING;
                    }
                    MarkdownApp.this.syncCanvas();
                }
            }
            @Override public void onImport() { MarkdownApp.this.openImport(); }
            @Override public void onExport() { MarkdownApp.this.exportFileToHost(); }
            // Opens the password prompt in protect mode, so Enter encrypts the current note
            // instead of opening one.
            @Override public void onProtect() {
                MarkdownApp.this.mode = Mode.PASSWORD_PROMPT;
                MarkdownApp.this.typedPassword = "";
                MarkdownApp.this.isOpeningSecure = false;
                MarkdownApp.this.passwordError = false;
                MarkdownApp.this.syncCanvas();
            }
            @Override public void onAiPrompt() {
                MarkdownApp.this.mode = Mode.AI_PROMPT;
                MarkdownApp.this.aiPrompt = "";
                MarkdownApp.this.aiError = "";
                MarkdownApp.this.isAiLoading = false;
                MarkdownApp.this.syncCanvas();
            }
            @Override public void onAiApply() { MarkdownApp.this.applyWrappedAiResponse(); }
            @Override public void onAiClose() { MarkdownApp.this.mode = Mode.EDITING; MarkdownApp.this.syncCanvas(); }
            // Opens the naming prompt in rename mode, prefilled with the current name so the user
            // can edit it.
            @Override public void onTitleClick() { MarkdownApp.this.mode = Mode.NAMING_FILE; MarkdownApp.this.isRenamingFile = true; MarkdownApp.this.typedFileName = MarkdownApp.this.currentFile; MarkdownApp.this.syncCanvas(); }
            @Override public void onDelete() { (MarkdownApp.this).deleteFile(); }
            @Override public void onZoomIn() { MarkdownApp.this.fontSize = Math.min(64, MarkdownApp.this.fontSize + 2); MarkdownApp.this.syncCanvas(); }
            @Override public void onZoomOut() { MarkdownApp.this.fontSize = Math.max(10, MarkdownApp.this.fontSize - 2); MarkdownApp.this.syncCanvas(); }
            // Moves the caret to the clicked line and clamps the column to that line's length. An
            // invalid index only redraws.
            @Override public void onPaperClick(int lineIdx) {
                if (lineIdx >= 0 && lineIdx < MarkdownApp.this.lines.size()) {
                    MarkdownApp.this.cursorLine = lineIdx;
                    MarkdownApp.this.cursorCol = Math.min(MarkdownApp.this.cursorCol, MarkdownApp.this.lines.get(MarkdownApp.this.cursorLine).length());
                    MarkdownApp.this.caretVisible = true; MarkdownApp.this.lastCaretBlink = System.currentTimeMillis();
                }
                MarkdownApp.this.syncCanvas();
            }
            @Override public void onClose() { MarkdownApp.this.os.exitCurrentApplication(); }
            @Override public void onSidebarScroll(int newY) { MarkdownApp.this.sidebarScrollY = newY; MarkdownApp.this.syncCanvas(); }
            @Override public void onPaperScroll(int newOffset) { MarkdownApp.this.cursorLine = Math.max(0, Math.min(MarkdownApp.this.lines.size() - 1, newOffset)); MarkdownApp.this.cursorCol = Math.min(MarkdownApp.this.cursorCol, MarkdownApp.this.lines.get(MarkdownApp.this.cursorLine).length()); MarkdownApp.this.syncCanvas(); }
            @Override public void onKey(int key, char c) { MarkdownApp.this.handleKey(key, c); }
            // Wheel and hover events from the canvas need no state change here.
            @Override public void onMouseScroll(int delta, boolean overSidebar) {}
            @Override public void onHover(int hovered) {}
        };
        // Fills the canvas and lays it out before it is added to the new Screen.
        syncCanvas();
        screen = new Screen();
        screen.Title = "Bloco de Notas";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = screenW;
        screen.Height = screenH;
        screen.addComponent(canvas, 0, 0);
    }

    /**
     * Copies every view field onto the canvas and rebuilds its layout. It is called after each
     * change, including from the finally blocks of background tasks. The caret blink also advances
     * here once 500 ms have passed.
     */
    private void syncCanvas() {
        if (canvas == null) return;
        long now = System.currentTimeMillis();
        if (now - lastCaretBlink > 500) { caretVisible = !caretVisible; lastCaretBlink = now; }
        canvas.lines = lines;
        canvas.fontSize = fontSize;
        canvas.cursorLine = cursorLine;
        canvas.cursorCol = cursorCol;
        canvas.caretVisible = caretVisible;
        canvas.currentFile = currentFile;
        canvas.dirty = dirty;
        // Converts by constant name between this class's Mode and the canvas's Mode.
        canvas.mode = MarkdownCanvas.Mode.valueOf(mode.name());
        canvas.sidebarScrollY = sidebarScrollY;
        canvas.isReading = isReading;
        canvas.savedFiles = savedFiles;
        canvas.fileListSelectedIdx = fileListSelectedIdx;
        canvas.hoveredFileIndex = hoveredFileIndex;
        canvas.typedFileName = typedFileName;
        canvas.isRenamingFile = isRenamingFile;
        canvas.typedPassword = typedPassword;
        canvas.passwordError = passwordError;
        canvas.isOpeningSecure = isOpeningSecure;
        canvas.aiPrompt = aiPrompt;
        canvas.aiError = aiError;
        canvas.isAiLoading = isAiLoading;
        canvas.aiResponseText = aiResponseText;
        canvas.aiResultScroll = aiResultScroll;
        canvas.wordGraphMap = wordGraphMap;
        
        canvas.buildLayout(screenW, screenH);
    }

    /**
     * Routes the key by mode in a fixed order, and each modal branch returns. Only EDITING and
     * GRAPH_VIEW reach the editing keys at the bottom, since GRAPH_VIEW has no branch of its own.
     */
    private void handleKey(int key, char c) {
        long now = System.currentTimeMillis();
        if (now - lastCaretBlink > 500) { caretVisible = !caretVisible; lastCaretBlink = now; }

        // The file-list handler only changes fields, so the redraw is done here.
        if (mode == Mode.FILE_LIST) {
            handleFileListInput(key, c);
            syncCanvas();
            return;
        }

        // Preview is read-only: only Esc, back to editing, has an effect.
        if (mode == Mode.PREVIEW) {
            if (key == KEY_ESC) { mode = Mode.EDITING; syncCanvas(); }
            return;
        }

        // Name prompt, used both for a new file and for renaming, depending on isRenamingFile.
        if (mode == Mode.NAMING_FILE) {
            if (key == KEY_ESC) {
                mode = Mode.EDITING;
                syncCanvas();
            } else if (key == KEY_ENTER || c == '\n' || c == '\r') {
                if (!typedFileName.isEmpty()) {
                    if (isRenamingFile && currentFile.endsWith(".sec")) {
                        if (!typedFileName.endsWith(".sec")) typedFileName += ".sec";
                    } else if (!typedFileName.toLowerCase().endsWith(".md") && !typedFileName.toLowerCase().endsWith(".txt")) {
                        typedFileName += ".md";
                    }
                    // Moves the file on disk through resolveAbsolutePath and File.renameTo. If
                    // another file already has the new name, renameTo fails, or anything throws,
                    // currentFile goes back to the old name. Either way the note is then saved
                    // under whichever name remains.
                    if (isRenamingFile) {
                        String oldFile = currentFile;
                        currentFile = typedFileName;
                        try {
                            String oldPath = getNotesDir() + "/" + oldFile;
                            String newPath = getNotesDir() + "/" + currentFile;
                            // An existing target is a conflict only when the name actually
                            // changes. An unchanged name continues to the move branch.
                            if (!oldPath.equals(newPath) && os.getStorage().exists(newPath)) {
                                currentFile = oldFile;
                            } else if (os.getStorage().exists(oldPath)) {
                                // If the old name was never written to disk there is nothing to
                                // move, and the save below creates the file under the new name.
                                File src = new File(os.getStorage().resolveAbsolutePath(oldPath));
                                File dest = new File(os.getStorage().resolveAbsolutePath(newPath));
                                if (!src.renameTo(dest)) currentFile = oldFile;
                            }
                        } catch (Exception e) {
                            Log.warn("MarkdownApp", "Rename failed", e);
                            currentFile = oldFile;
                        }
                        // Forces a write even when the text is unchanged, so the file under the
                        // current name holds the text.
                        dirty = true;
                        saveFile();
                    } else {
                        // New-file branch: saves pending edits, then starts an empty note under
                        // the new name. Nothing is written until the next save.
                        if (dirty) saveFile();
                        currentFile = typedFileName;
                        lines.clear(); lines.add("");
                        cursorLine = 0; cursorCol = 0;
                        dirty = false;
                    }
                }
                mode = Mode.EDITING;
                syncCanvas();
            } else if (key == KEY_BACKSPACE || c == '\b' || c == 127) {
                // Backspace arrives as key code 8 or as char '\b' or 127 (DEL), and both remove
                // the last typed character.
                if (typedFileName.length() > 0) typedFileName = typedFileName.substring(0, typedFileName.length() - 1);
                syncCanvas();
            } else {
                // Accepts only printable characters and rejects '/' and '\\', so the name stays a
                // single path segment inside the notes folder.
                if (c >= 32 && c != 127 && !Character.isISOControl(c) && c != '/' && c != '\\') {
                    typedFileName += c;
                }
                syncCanvas();
            }
            return;
        }

        // Password prompt. Enter either decrypts the pending file or encrypts the current note.
        if (mode == Mode.PASSWORD_PROMPT) {
            if (key == KEY_ESC) {
                mode = Mode.EDITING;
                passwordError = false;
                syncCanvas();
            } else if (key == KEY_ENTER || c == '\n' || c == '\r') {
                // isOpeningSecure was set by whichever action opened the prompt.
                if (isOpeningSecure) {
                    processSecureOpen();
                } else {
                    processSecureSave();
                }
                // This redraw shows the loader or the error flag; the decrypt or encrypt result
                // arrives later from the executor.
                syncCanvas();
            } else if (key == KEY_BACKSPACE || c == '\b' || c == 127) {
                if (typedPassword.length() > 0) typedPassword = typedPassword.substring(0, typedPassword.length() - 1);
                // Any edit to the password clears the error so the prompt looks neutral again.
                passwordError = false;
                syncCanvas();
            } else {
                if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                    typedPassword += c;
                    passwordError = false;
                }
                syncCanvas();
            }
            return;
        }

        // AI prompt: typed text is collected here and sent when Enter is pressed.
        if (mode == Mode.AI_PROMPT) {
            if (key == KEY_ESC) {
                mode = Mode.EDITING;
                syncCanvas();
            } else if (key == KEY_ENTER || c == '\n' || c == '\r') {
                // Ignores Enter on an empty prompt or while a request is still running.
                if (!aiPrompt.isEmpty() && !isAiLoading) {
                    processAiRequest();
                }
                syncCanvas();
            } else if (key == KEY_BACKSPACE || c == '\b' || c == 127) {
                if (aiPrompt.length() > 0) aiPrompt = aiPrompt.substring(0, aiPrompt.length() - 1);
                syncCanvas();
            } else {
                if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                    aiPrompt += c;
                }
                syncCanvas();
            }
            return;
        }

        // Result view: Up and Down scroll by 20 and Esc returns to editing.
        if (mode == Mode.AI_RESULT) {
            if (key == KEY_ESC) {
                mode = Mode.EDITING;
            } else if (key == KEY_UP) {
                aiResultScroll = Math.max(0, aiResultScroll - 20);
            } else if (key == KEY_DOWN) {
                aiResultScroll += 20;
            }
            syncCanvas();
            return;
        }

        // In editing or graph view, Esc saves pending edits and closes the app instead of only
        // leaving a mode.
        if (key == KEY_ESC) {
            if (dirty) saveFile();
            os.exitCurrentApplication();
            return;
        }
        if (key == KEY_ENTER || c == '\n' || c == '\r') {
            splitLine(); dirty = true; syncCanvas();
        } else if (key == KEY_BACKSPACE || c == '\b' || c == 127) {
            deleteChar(); dirty = true; syncCanvas();
        } else if (key == KEY_UP) {
            moveCursor(-1, 0); syncCanvas();
        } else if (key == KEY_DOWN) {
            moveCursor(1, 0); syncCanvas();
        } else if (key == KEY_LEFT) {
            moveCursor(0, -1); syncCanvas();
        } else if (key == KEY_RIGHT) {
            moveCursor(0, 1); syncCanvas();
        } else if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
            // Inserts any printable character. Control characters such as Tab (9) fall below 32
            // and are ignored.
            insertChar(c); dirty = true; syncCanvas();
        }
    }

    /**
     * Esc leaves the list. Up and Down move the selection within the list, and Enter opens the
     * selected file the same way onFileSelect does. On an empty list every key except Esc does
     * nothing, and the caller redraws afterwards.
     */
    private void handleFileListInput(int key, char c) {
        if (key == KEY_ESC) {
            mode = Mode.EDITING;
            return;
        }
        if (savedFiles.length > 0) {
            if (key == KEY_UP) {
                fileListSelectedIdx = Math.max(0, fileListSelectedIdx - 1);
            } else if (key == KEY_DOWN) {
                fileListSelectedIdx = Math.min(savedFiles.length - 1, fileListSelectedIdx + 1);
            } else if (key == KEY_ENTER || c == '\n') {
                // Only the key code or '\n' opens a file here; '\r' alone does not.
                if (fileListSelectedIdx >= 0 && fileListSelectedIdx < savedFiles.length) {
                    if (dirty) saveFile();
                    String selected = savedFiles[fileListSelectedIdx];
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
     * Cuts the caret line in two at the caret. For example, "hello" with cursorCol 2 becomes "he"
     * plus a new next line "llo", with the caret at column 0 of the new line. A column past the
     * end keeps the whole line above.
     */
    private void splitLine() {
        String line = lines.get(cursorLine);
        String before = line.substring(0, Math.min(cursorCol, line.length()));
        String after = line.substring(Math.min(cursorCol, line.length()));
        lines.set(cursorLine, before);
        lines.add(cursorLine + 1, after);
        cursorLine++; cursorCol = 0;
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

    private void insertChar(char c) {
        // Auto-wrap checking: if length exceeds maximum line width, create next line
        int maxW = (screenW - SIDEBAR_WIDTH) - 80;
        int approxCharW = 9;
        // Same wrap width as loadContentWithWordWrap. For example, a 1280-pixel display gives
        // (1280 - 130 - 80) / 9 = 118 characters per line.
        int maxChars = maxW / approxCharW;
        String line = lines.get(cursorLine);
        // When one more character would exceed the width, the line is first split at the caret and
        // the character goes at the start of the new line. At the end of a line this starts a
        // fresh line; in the middle, the tail moves down and the character lands before it.
        if (line.length() + 1 > maxChars) {
            // Auto-wrap to new line
            splitLine();
            line = lines.get(cursorLine);
        }
        int col = Math.min(cursorCol, line.length());
        lines.set(cursorLine, line.substring(0, col) + c + line.substring(col));
        cursorCol++;
    }

    /**
     * Vertical moves clamp the line index and pull the column back inside the new line. Horizontal
     * moves stay within the current line and never wrap to a neighbouring line.
     */
    private void moveCursor(int dLine, int dCol) {
        if (dLine != 0) {
            cursorLine = Math.max(0, Math.min(lines.size() - 1, cursorLine + dLine));
            cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());
        } else {
            String line = lines.get(cursorLine);
            cursorCol = Math.max(0, Math.min(line.length(), cursorCol + dCol));
        }
    }

    /**
     * Snapshots the text, file name and password on the calling thread, then writes on the
     * executor. Names ending in .sec are encrypted with securePassword. The finally block clears
     * dirty, reloads the list and removes the loader whether or not the write succeeded.
     */
    private void saveFile() {
        // Loading overlay while the file is written
        if (screen != null) {
            screen.overlay = new PreloaderOverlay("Salvando...", "Gravando arquivo no disco");
        }
        syncCanvas();
        
        // Each line is followed by '\n', so the file always ends with a newline;
        // loadContentWithWordWrap strips that newline again when the file is read.
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        String content = sb.toString();
        String file = currentFile;
        String password = securePassword;
        AuroraGlobals.getExecutor().submit(() -> {
            try {
                String path = getNotesDir() + "/" + file;
                String data = file.endsWith(".sec") ? CryptoUtils.encrypt(content, password) : content;
                try (OutputStream osStream = os.getStorage().writeFile(path, false)) {
                    if (osStream != null) {
                        osStream.write(data.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                Log.warn("MarkdownApp", "Failed to save file: " + file, e);
            } finally {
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
     * Removes the current note's file on the executor. Afterwards it opens the first non-.sec name
     * in the refreshed list, or starts a blank "nota.md" when there is none.
     */
    private void deleteFile() {
        if (screen != null) {
            screen.overlay = new PreloaderOverlay("Excluindo...", "Removendo arquivo do disco");
        }
        syncCanvas();

        AuroraGlobals.getExecutor().submit(() -> {
            try {
                String path = getNotesDir() + "/" + currentFile;
                if (os.getStorage().exists(path)) {
                    os.getStorage().delete(path);
                }
            } catch (Exception e) {
                Log.warn("MarkdownApp", "Failed to delete file: " + currentFile, e);
            } finally {
                dirty = false;
                loadFileList();
                // Load the next available non-secured file, or "nota.md" if there is none
                String next = null;
                // .sec files are skipped because opening them needs a password prompt.
                for (String f : savedFiles) if (!f.endsWith(".sec")) { next = f; break; }
                if (next != null) {
                    currentFile = next;
                    loadFile(currentFile);
                } else {
                    currentFile = "nota.md";
                    lines.clear();
                    lines.add("");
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
     * Opens the naming prompt for a new file. The current note is only saved and cleared once a
     * name is confirmed.
     */
    private void newFile() {
        mode = Mode.NAMING_FILE;
        isRenamingFile = false;
        typedFileName = "";
        syncCanvas();
    }

    /**
     * Reads on the executor. Text and name change only if the file exists and a stream is
     * returned, and currentFile becomes the last path segment. A missing file leaves both as they
     * were. For example, "USUARIO/Docs/a.md" is read from that exact path and currentFile becomes
     * "a.md".
     */
    private void loadFile(String filename) {
        // Set overlay for clean visual feedback
        if (screen != null) {
            screen.overlay = new PreloaderOverlay("Abrindo...", "Lendo arquivo do disco");
        }
        syncCanvas();

        AuroraGlobals.getExecutor().submit(() -> {
            try {
                // Paths already under USUARIO/ are used as-is, else prepend notes dir
                String path = filename;
                // Any other name is taken as relative to the notes folder.
                if (!path.startsWith("USUARIO/")) {
                    path = getNotesDir() + "/" + filename;
                }
                if (os.getStorage().exists(path)) {
                    try (InputStream is = os.getStorage().readFile(path)) {
                        if (is != null) {
                            byte[] bytes = is.readAllBytes();
                            String content = new String(bytes, StandardCharsets.UTF_8);
                            // Replaces the whole line list and puts the caret at the end of the
                            // text.
                            loadContentWithWordWrap(content);
                            int slashIndex = filename.lastIndexOf('/');
                            currentFile = slashIndex >= 0 ? filename.substring(slashIndex + 1) : filename;
                        }
                    }
                }
            } catch (Exception e) {
                Log.warn("MarkdownApp", "Failed to load file: " + filename, e);
            } finally {
                if (screen != null) {
                    screen.overlay = null;
                }
                syncCanvas();
            }
        });
    }

    /**
     * Keeps .md, .txt, .bak and .sec names in the order storage returns them, so the marker file
     * and word_graph.json never appear. If listing fails, the error is logged and the list becomes
     * empty.
     */
    private void loadFileList() {
        try {
            List<String> files = os.getStorage().listDirectory(getNotesDir());
            List<String> txt = new ArrayList<>();
            for (String f : files) {
                if (f.endsWith(".md") || f.endsWith(".txt") || f.endsWith(".bak") || f.endsWith(".sec")) {
                    txt.add(f);
                }
            }
            savedFiles = txt.toArray(new String[0]);
        } catch (Exception e) {
            Log.warn("MarkdownApp", "Failed to list saved files", e);
            savedFiles = new String[0];
        }
    }

    /**
     * Splits the text into display lines no wider than the wrap width. A long line breaks at its
     * last space at or before that width, and the space is dropped; without such a space it is
     * hard-cut. For example, with a width of 118, a 250-character line with no spaces becomes
     * lines of 118, 118 and 14 characters.
     */
    private void loadContentWithWordWrap(String content) {
        lines.clear();
        if (content.endsWith("\n")) content = content.substring(0, content.length() - 1); // cada linha salva termina em \n
        int maxW = (screenW - SIDEBAR_WIDTH) - 80;
        int approxCharW = 9;
        int maxChars = maxW / approxCharW;

        // A limit of -1 keeps trailing empty strings, so blank lines at the end of the text
        // survive.
        String[] rawLines = content.split("\n", -1);
        for (String line : rawLines) {
            String remainder = line;
            while (!remainder.isEmpty()) {
                int len = remainder.length();
                if (len > maxChars) {
                    // Try to break at a space
                    int fitLen = maxChars;
                    int spaceIdx = remainder.lastIndexOf(' ', fitLen);
                    // A space at index 0 does not count as a break point, because it would make an
                    // empty piece; the line is hard-cut instead.
                    if (spaceIdx > 0) {
                        len = spaceIdx;
                    } else {
                        len = fitLen;
                    }
                }
                lines.add(remainder.substring(0, len));
                remainder = remainder.substring(len);
                // Drops one space at the break so the next piece does not start with it.
                if (remainder.startsWith(" ")) {
                    remainder = remainder.substring(1);
                }
            }
            // An empty source line produces no pieces in the loop, so its blank line is added
            // here.
            if (line.isEmpty()) {
                lines.add("");
            }
        }
        if (lines.isEmpty()) lines.add("");
        // The caret is placed at the end of the last line after any load.
        cursorLine = lines.size() - 1;
        cursorCol = lines.get(cursorLine).length();
    }

    /**
     * Replaces the whole note with the AI text rewrapped to the display width and marks it dirty
     * without saving. The mode returns to editing rather than AI_RESULT.
     */
    private void applyWrappedAiResponse() {
        loadContentWithWordWrap(aiResponseText);
        dirty = true;
        mode = Mode.EDITING;
        syncCanvas();
    }

    /**
     * An empty password sets the error and returns before any loader appears. Otherwise it
     * encrypts a snapshot on the executor, turns .md or .txt names into .sec by removing those
     * substrings (for example "Ideias.md" becomes "Ideias.sec"), writes the file, and remembers
     * the password for later saves.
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
        AuroraGlobals.getExecutor().submit(() -> {
            String encrypted = CryptoUtils.encrypt(sb.toString(), typedPassword);
            try {
                String oldFile = currentFile;
                if (!currentFile.endsWith(".sec")) {
                    currentFile = currentFile.replace(".txt", "").replace(".md", "") + ".sec";
                }
                String path = getNotesDir() + "/" + currentFile;
                try (OutputStream osStream = os.getStorage().writeFile(path, false)) {
                    if (osStream != null) {
                        osStream.write(encrypted.getBytes(StandardCharsets.UTF_8));
                    }
                }
                securePassword = typedPassword;
                String oldPath = getNotesDir() + "/" + oldFile;
                // The plain file is deleted only when the name changed and the encrypted file now
                // exists on disk.
                if (!oldFile.equals(currentFile) && os.getStorage().exists(path) && os.getStorage().exists(oldPath)) {
                    os.getStorage().delete(oldPath);
                }
                dirty = false;
                mode = Mode.EDITING;
                passwordError = false;
            } catch (Exception e) {
                Log.warn("MarkdownApp", "Failed to save encrypted file: " + currentFile, e);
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
     * Decrypts pendingOpenFile with the typed password. On success it loads the text, switches
     * currentFile, remembers the password and returns to editing. A missing file, a null stream or
     * any exception while reading or decrypting sets passwordError and keeps the prompt open.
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

        AuroraGlobals.getExecutor().submit(() -> {
            try {
                String path = getNotesDir() + "/" + pendingOpenFile;
                if (os.getStorage().exists(path)) {
                    try (InputStream is = os.getStorage().readFile(path)) {
                        if (is != null) {
                            byte[] bytes = is.readAllBytes();
                            String content = new String(bytes, StandardCharsets.UTF_8);
                            // A wrong password shows up only as an exception at this point, which
                            // the catch turns into passwordError.
                            String decrypted = CryptoUtils.decrypt(content, typedPassword);
                            loadContentWithWordWrap(decrypted);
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
                Log.warn("MarkdownApp", "Failed to decrypt file: " + pendingOpenFile, e);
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
     * Snapshots the prompt and note text, then asks the model on a new thread. The note goes into
     * both the system prompt and the user prompt. A shortText containing "Erro" becomes aiError;
     * otherwise the reply replaces the note directly through applyWrappedAiResponse.
     */
    private void processAiRequest() {
        isAiLoading = true;
        aiError = "";
        String prompt = aiPrompt;
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        String currentText = sb.toString();

        new Thread(() -> {
            try {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                
                String sysPrompt = "Você é um assistente de redação e análise no aplicativo Bloco de Notas.\n" +
                        "TEXTO ATUAL:\n" + currentText + "\n\n" +
                        "Baseado nisso, forneça o texto corrigido, novo texto ou a análise pedida.\n" +
                        "Retorne o texto final de forma clara.";
                ai.setSystemPrompt(sysPrompt);

                // The user prompt is followed by a labelled copy of the note with its file name.
                String fullPrompt = prompt + "\n\n--- TEXTO DA NOTA (" + currentFile + ") ---\n" + currentText;
                AiResponse resp = ai.process(fullPrompt);
                
                if (resp.shortText != null && resp.shortText.contains("Erro")) {
                    aiError = resp.shortText;
                } else {
                    aiResponseText = resp.fullText.trim();
                    // Removes an opening fence with its optional language tag and line break, and
                    // a closing fence at the very end. For example, a reply made of a triple
                    // backtick, "markdown", a newline, "Hi", a newline and a triple backtick
                    // becomes just "Hi".
                    if (aiResponseText.startsWith("```")) {
                        aiResponseText = aiResponseText.replaceAll("^```[a-zA-Z]*\\n?", "")
                                                      .replaceAll("```$", "").trim();
                    }
                    applyWrappedAiResponse();
                }
            } catch (Exception e) {
                Log.warn("MarkdownApp", "AI request failed", e);
                aiError = "Ops! Não consegui falar com a IA agora. Tente de novo.";
            } finally {
                // Cleared in finally so Enter works again even after a failure.
                isAiLoading = false;
                syncCanvas();
            }
        }).start();
    }

    /**
     * Shows a native AWT save dialog on a separate thread, because setVisible blocks until the
     * dialog closes. Cancelling leaves getFile null and nothing is written. The output is the same
     * newline-terminated text as saveFile, written as plain UTF-8.
     */
    private void exportFileToHost() {
        new Thread(() -> {
            try {
                FileDialog fd = new FileDialog((Frame) null, "Exportar para o Computador", FileDialog.SAVE);
                fd.setFile(currentFile);
                fd.setVisible(true);
                if (fd.getFile() != null) {
                    String path = fd.getDirectory() + fd.getFile();
                    StringBuilder sb2 = new StringBuilder();
                    for (String l : lines) sb2.append(l).append('\n');
                    Files.write(Paths.get(path), sb2.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                Log.warn("MarkdownApp", "Failed to export note to host", e);
            }
        }).start();
    }

    /**
     * Launches the file manager and opens its import dialog. This note is not reloaded by this
     * method.
     */
    private void openImport() {
        FileManagerApp app = new FileManagerApp();
        os.launchApplication(app);
        app.openImportDialog();
    }

    /**
     * Stop branch: clears the flag and ends the current speech process. Start branch: increments
     * the generation and starts a thread that walks a copy of the lines, cleans each one into
     * speakable text, and moves the caret to the line being read.
     */
    private void toggleReading() {
        if (isReading) {
            isReading = false;
            if (readingProcess != null) {
                readingProcess.destroy();
                if (AuroraSandbox.isWindows()) {
                    try {
                        Runtime.getRuntime().exec("taskkill /F /IM wscript.exe");
                    } catch (Exception e) {}
                }
            }
            syncCanvas();
            return;
        }
        isReading = true;
        syncCanvas();
        // Captured by the new thread. Any later start changes readingGeneration, which ends this
        // thread's loop.
        final int gen = ++readingGeneration;
        new Thread(() -> {
            // Works on a copy so edits made during reading do not shift which line is spoken next.
            List<String> snapshot = new ArrayList<>(lines);
            for (int i = 0; i < snapshot.size() && isReading && gen == readingGeneration; i++) {
                String raw = snapshot.get(i).trim();
                // Blank lines and lines made only of dashes or box-drawing rules are skipped.
                if (raw.isEmpty() || raw.matches("[-─]+")) continue;
                // Keeps letters, digits, spaces and . , ; : ! ? ' ( ) - and turns every other run
                // of characters into a space, then collapses repeated spaces. For example, "#
                // Título **novo**" becomes "Título novo", and the next step adds a final period.
                String text = raw.replaceAll("[^\\p{L}\\p{N} .,;:!?'()-]+", " ").replaceAll("\\s{2,}", " ").trim();
                if (text.isEmpty()) continue;
                // A sentence end is added when the line has none, so each line is spoken as a
                // sentence.
                if (!text.matches(".*[.!?]$")) text += ".";
                text = text.replace("\"", " ").replace("\\", " ");
                // The caret follows the line being read so the canvas can show it.
                cursorLine = Math.min(i, lines.size() - 1); // visual sync with playing line
                cursorCol = Math.min(cursorCol, lines.get(cursorLine).length());

                // On Windows each line rewrites the same temporary script and runs it with
                // wscript, and waitFor holds the loop until that line finishes. Other platforms
                // only wait 50 ms per character; for example, a 12-character line takes 600 ms.
                if (AuroraSandbox.isWindows()) {
                    try {
                        File f = new File(System.getProperty("java.io.tmpdir"), "tts_enc.vbs");
                        try (FileWriter fw = new FileWriter(f, StandardCharsets.UTF_8)) {
                            fw.write("Dim s\nSet s = CreateObject(\"SAPI.SpVoice\")\ns.Rate = 0\ns.Volume = 100\ns.Speak \"" + text + "\", 8\n");
                        }
                        readingProcess = Runtime.getRuntime().exec("wscript //B \"" + f.getAbsolutePath() + "\"");
                        readingProcess.waitFor();
                    } catch (Exception e) {
                        Log.warn("MarkdownApp", "Text-to-speech playback failed", e);
                    }
                } else {
                    // Simulated reading on other platforms
                    try { Thread.sleep(text.length() * 50L); } catch (Exception e) {}
                }
            }
            // Only the thread of the current generation clears isReading, so a stopped older
            // thread cannot affect a newer run.
            if (gen == readingGeneration) isReading = false;
            syncCanvas();
        }).start();
    }
}
