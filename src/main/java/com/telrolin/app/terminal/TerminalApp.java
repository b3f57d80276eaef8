/*
 * Runs a text terminal in which keystrokes build an input line. Enter either answers a pending
 * read from the C interpreter or runs a built-in shell command against the OS storage; any unknown
 * command is passed to the interpreter as C code on a background thread. init must run first: it
 * creates the console bridge and the interpreter, builds the screen and then prints the banner.
 * All output goes through printLine, which records each line in history and appends a label to the
 * scroll area. printLine, clearConsole, the clear command and rendering all lock the TerminalApp
 * instance, so the worker thread and the UI thread never edit and draw the label list at the same
 * time.
 */
package com.telrolin.app.terminal;

import com.telrolin.app.other.OtherApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.engine.CEngine;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TerminalApp implements Application {
    private OperatingSystem os;

    // Terminal state
    private final List<String> history = new ArrayList<>();
    /**
     * history keeps every printed line in order. commandHistory keeps each non-empty command that
     * was run. historyIndex points into commandHistory for Up/Down recall, and a value of size()
     * means "past the newest entry, empty line".
     */
    private final List<String> commandHistory = new ArrayList<>();
    private int historyIndex = -1;

    private final StringBuilder currentLine = new StringBuilder();
    /**
     * "USUARIO" is the home path: getPrompt shows it as ~, and cd with no argument returns to it.
     * An empty string is also a valid current path; ls, cat, mkdir and rm then use the bare name
     * without joining.
     */
    private String currentDirectoryPath = "USUARIO"; // Default path

    private CEngine.CInterpreter.CConsole consoleImpl;
    private CEngine.CInterpreter interpreter;
    private Thread executionThread;

    // Constants
    private static final int LINE_HEIGHT = 18;

    // Colors
    private static final int[] BG_COLOR = new int[] { 20, 20, 24 };
    private static final int[] FG_COLOR = new int[] { 240, 240, 240 };
    private static final int[] PROMPT_COLOR = new int[] { 80, 250, 123 };
    private static final int[] ERROR_COLOR = new int[] { 255, 92, 92 };

    private Screen screen;
    private VerticalScrollArrangement scrollArea;
    private Widget inputArea;

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        // Connects the interpreter to this terminal. Output text is passed to printLine. The
        // waiting, ready and result fields together with scanfLock form the handshake by which
        // Enter in handleTermInput delivers a typed line to a pending read.
        this.consoleImpl = new CEngine.CInterpreter.CConsole() {
            private final Object scanfLock = new Object();
            private boolean waitingForInput = false;
            private boolean scanfReady = false;
            private String scanfResult = "";

            @Override
            public void appendConsole(String text) {
                // Each line gets its own label. A trailing newline adds no empty last line,
                // because String.split drops trailing empty strings ("a\n" gives ["a"]).
                for (String line : text.split("\n")) {
                    printLine(line);
                }
            }

            @Override
            public boolean isWaitingForInput() {
                return waitingForInput;
            }

            @Override
            public void setWaitingForInput(boolean value) {
                waitingForInput = value;
            }

            @Override
            public Object getScanfLock() {
                return scanfLock;
            }

            @Override
            public boolean isScanfReady() {
                return scanfReady;
            }

            @Override
            public void setScanfReady(boolean value) {
                scanfReady = value;
            }

            @Override
            public void setScanfResult(String value) {
                scanfResult = value;
            }

            @Override
            public String getScanfResult() {
                return scanfResult;
            }

            @Override
            public void clearConsole() {
                // Uses the same monitor as printLine and render, so clearing cannot interleave
                // with adding or drawing labels.
                synchronized (TerminalApp.this) {
                    history.clear();
                    if (scrollArea != null)
                        scrollArea.clearComponents();
                }
            }
        };
        this.interpreter = new CEngine.CInterpreter(consoleImpl);

        // Pass the actual root container for real windows
        if (os.getDisplay() instanceof SwingDisplay) {
            // Only a SwingDisplay exposes a panel; with any other display the interpreter gets no
            // root container.
            interpreter.setRootContainer(((SwingDisplay) os.getDisplay()).getPanel());
        }

        this.currentDirectoryPath = "USUARIO";
        this.history.clear();
        // The screen is built before the banner lines so they get labels. A printLine call made
        // while scrollArea is still null only records the text in history.
        buildScreen();
        printLine("Aurora OS Terminal");
        printLine("Digite 'help' para ver os comandos disponíveis.");
        printLine("");
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public void onDestroy() {
        // interrupt only signals the running C execution; that thread ends only once the
        // interpreter code reacts to the interrupt.
        if (executionThread != null && executionThread.isAlive()) {
            executionThread.interrupt();
        }
    }

    private void printLine(String line) {
        printLine(line, FG_COLOR);
    }

    /**
     * synchronized because the C worker thread calls it through appendConsole and the default-case
     * thread while the UI thread renders and handles keys. Setting scrollY to the largest int
     * after each append asks the scroll area to show the newest line.
     */
    private synchronized void printLine(String line, int[] color) {
        history.add(line);
        if (scrollArea != null) {
            Label lbl = new Label();
            lbl.Text = line;
            lbl.fontName = "Monospaced";
            lbl.fontSize = 14;
            lbl.TextColor = color;
            scrollArea.addComponent(lbl, 0, LINE_HEIGHT);
            // Scroll to bottom
            scrollArea.scrollY = Integer.MAX_VALUE;
        }
    }

    private void buildScreen() {
        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        screen = new Screen();
        screen.Title = "Terminal";
        screen.TitleVisible = false; // The window header is drawn by the root widget
        screen.BackgroundColor = BG_COLOR;
        screen.Width = W;
        screen.Height = H;

        // Main root vertical arrangement bounding the window
        VerticalArrangement rootLayout = new VerticalArrangement(15, 58 + 15, W - 30,
                H - 58 - 30);
        // The layout declared above is inset 15 pixels on every side below the top 58 pixels; for
        // an 800x600 display it sits at (15, 73) and is 770x512.
        rootLayout.BackgroundColor = BG_COLOR;

        scrollArea = new VerticalScrollArrangement();
        scrollArea.BackgroundColor = BG_COLOR;

        // Input line below the scroll area
        inputArea = new Widget() {
            public int Left, Top, Width, Height;

            @Override
            public void render(Display d) {
                d.setColor(BG_COLOR[0], BG_COLOR[1], BG_COLOR[2], 255);
                d.fillRect(Left, Top, Width, Height);

                // The prompt is drawn in the prompt colour, and the typed text follows it at Left
                // plus the prompt's measured width, so the text starts exactly where the prompt
                // ends.
                String p = getPrompt();
                String t = currentLine.toString();

                d.setFont("Monospaced", 0, 14);
                d.setColor(PROMPT_COLOR[0], PROMPT_COLOR[1], PROMPT_COLOR[2], 255);
                d.print(p, Left, Top + 14);

                int pw = d.getTextWidth(p);
                d.setColor(FG_COLOR[0], FG_COLOR[1], FG_COLOR[2], 255);
                d.print(t, Left + pw, Top + 14);

                // The cursor shows during the first 500 ms of each second, which gives a
                // one-second blink cycle. It is placed 2 pixels past the end of the typed text.
                int tw = d.getTextWidth(t);
                // Blinking cursor
                if ((System.currentTimeMillis() % 1000) < 500) {
                    d.setColor(PROMPT_COLOR[0], PROMPT_COLOR[1], PROMPT_COLOR[2], 200);
                    d.fillRect(Left + pw + tw + 2, Top + 2, 8, 14);
                }
            }

            @Override
            public void handleInput(Input in) {
            }
        };

        rootLayout.addComponent(scrollArea, 0, 0);
        // The input line is given a height of LINE_HEIGHT + 4 = 22.
        rootLayout.addComponent(inputArea, 0, LINE_HEIGHT + 4);

        // A single widget at the origin wraps the layout. render draws the header and then the
        // layout under the instance lock. Input goes to the layout first and then to the
        // terminal's key handler.
        screen.addComponent(new Widget() {
            @Override
            public void render(Display d) {
                updateUI();
                Theme.drawWindowHeader(d, "Terminal", false);
                synchronized (TerminalApp.this) {
                    rootLayout.render(d);
                }
            }

            @Override
            public void handleInput(Input in) {
                rootLayout.handleInput(in);
                handleTermInput(in);
            }
        }, 0, 0);
    }

    private void updateUI() {
    }

    private void handleTermInput(Input in) {
        // The key code and the character are both read up front: the key selects the control
        // actions below, and the character is used only for typing.
        int key = in.getNextKey();
        char ch = in.getNextChar();

        // Escape
        if (key == 27) {
            os.exitCurrentApplication();
            return;
        }

        // Enter
        if (key == 10) {
            // While the interpreter awaits input, Enter hands the line to it instead of running a
            // command. The result and the ready flag are set and notifyAll is called inside the
            // lock, as Java requires, so a thread waiting on scanfLock sees both values when it
            // wakes. The typed text is also echoed into the output.
            if (consoleImpl.isWaitingForInput()) {
                synchronized (consoleImpl.getScanfLock()) {
                    consoleImpl.setScanfResult(currentLine.toString());
                    consoleImpl.setScanfReady(true);
                    consoleImpl.getScanfLock().notifyAll();
                    printLine(currentLine.toString());
                    currentLine.setLength(0);
                    consoleImpl.setWaitingForInput(false);
                }
            } else {
                // The line is trimmed, so "  ls  " runs ls, and a blank line only echoes the
                // prompt. After a run historyIndex becomes size(), so the next Up recalls this
                // command.
                String cmd = currentLine.toString().trim();
                if (!cmd.isEmpty()) {
                    commandHistory.add(cmd);
                    historyIndex = commandHistory.size();
                    executeCommand(cmd);
                    currentLine.setLength(0);
                } else {
                    printLine(getPrompt());
                }
            }
            return;
        }

        // Backspace
        if (key == 8) {
            if (currentLine.length() > 0) {
                currentLine.setLength(currentLine.length() - 1);
            }
            return;
        }

        // Arrow up
        if (key == 38) {
            // Example with 3 stored commands and index 3: Up moves the index to 2 and loads the
            // newest command. At index 0, further Up presses do nothing.
            if (historyIndex > 0) {
                historyIndex--;
                currentLine.setLength(0);
                currentLine.append(commandHistory.get(historyIndex));
            }
            return;
        }

        // Arrow down
        if (key == 40) {
            // Down stops at the newest entry; one more Down sets the index to size() and empties
            // the line, giving a fresh prompt.
            if (historyIndex < commandHistory.size() - 1) {
                historyIndex++;
                currentLine.setLength(0);
                currentLine.append(commandHistory.get(historyIndex));
            } else {
                historyIndex = commandHistory.size();
                currentLine.setLength(0);
            }
            return;
        }

        // Only printable characters are accepted; codes below space, DEL (127) and the other ISO
        // control range 128–159 are dropped.
        if (ch >= 32 && ch != 127 && !Character.isISOControl(ch)) {
            currentLine.append(ch);
        }
    }

    private String getPrompt() {
        // Home shows as ~ and any other path appears literally, so the empty root path gives
        // "aurora@ $ ".
        if (currentDirectoryPath.equals("USUARIO")) {
            return "aurora@~ $ ";
        }
        return "aurora@" + currentDirectoryPath + " $ ";
    }

    private void executeCommand(String line) {
        // The command is echoed in the prompt colour before any output it produces.
        printLine(getPrompt() + line, PROMPT_COLOR);

        // The line was already trimmed, so parts[0] is non-empty. Lowercased, it selects the
        // command, parts[1] is the only argument the built-ins read, and any further words are
        // ignored.
        String[] parts = line.split("\\s+");
        String cmd = parts[0].toLowerCase();

        switch (cmd) {
            case "help":
                printLine("Comandos disponíveis:");
                printLine("  help              - Mostra esta ajuda");
                printLine("  clear             - Limpa a tela");
                printLine("  pwd               - Mostra o diretório atual");
                printLine("  ls                - Lista arquivos no diretório");
                printLine("  cd [pasta]        - Muda de diretório");
                printLine("  cat [arquivo]     - Exibe o conteúdo do arquivo");
                printLine("  mkdir [nome]      - Cria um novo diretório");
                printLine("  rm [nome]         - Remove um arquivo ou diretório");
                printLine("  run [arquivo]     - Executa um app C nativamente");
                printLine("  exit              - Fecha o terminal");
                break;

            case "clear":
                // Takes the same lock as printLine, so a running C program cannot add a label
                // while the list is being emptied.
                synchronized (this) {
                    history.clear();
                    scrollArea.clearComponents();
                }
                break;

            case "pwd":
                printLine(currentDirectoryPath);
                break;

            case "ls":
                List<String> files = os.getStorage().listDirectory(currentDirectoryPath);
                if (files == null || files.isEmpty()) {
                    printLine("  (vazio)");
                } else {
                    for (String f : files) {
                        printLine("  " + f);
                    }
                }
                break;

            case "cd":
                // cd with no argument returns home without checking storage.
                if (parts.length < 2) {
                    currentDirectoryPath = "USUARIO";
                    break;
                }
                String targetName = parts[1];
                String newPath = currentDirectoryPath;

                // ".." drops the last "/segment": "USUARIO/docs" becomes "USUARIO", and "/x"
                // becomes "/". A path with no slash, such as "USUARIO", becomes the empty root
                // path.
                if (targetName.equals("..")) {
                    int lastSlash = currentDirectoryPath.lastIndexOf('/');
                    if (lastSlash > 0) {
                        newPath = currentDirectoryPath.substring(0, lastSlash);
                    } else if (lastSlash == 0) {
                        newPath = "/";
                    } else {
                        newPath = "";
                    }
                } else if (targetName.startsWith("/")) {
                    // A leading slash makes the path absolute by removing the slash, so "/docs"
                    // becomes "docs".
                    newPath = targetName.substring(1);
                } else {
                    newPath = currentDirectoryPath.isEmpty() ? targetName : (currentDirectoryPath + "/" + targetName);
                }

                // An empty path is accepted without a storage check. Any other target must exist;
                // otherwise the current directory stays unchanged and an error is printed.
                if (newPath.isEmpty() || os.getStorage().exists(newPath)) {
                    currentDirectoryPath = newPath;
                } else {
                    printLine("Erro: Diretório não encontrado.", ERROR_COLOR);
                }
                break;

            case "cat":
                if (parts.length < 2) {
                    printLine("Erro: Especifique o arquivo a ser lido.", ERROR_COLOR);
                    break;
                }
                // The file name is joined to the current path, or used bare at the empty root. The
                // file is decoded as UTF-8 and printed line by line, and any read failure is
                // reported with the exception message.
                String filePath = currentDirectoryPath.isEmpty() ? parts[1] : (currentDirectoryPath + "/" + parts[1]);
                if (os.getStorage().exists(filePath)) {
                    try (InputStream is = os.getStorage().readFile(filePath)) {
                        if (is != null) {
                            byte[] bytes = is.readAllBytes();
                            String content = new String(bytes, StandardCharsets.UTF_8);
                            for (String l : content.split("\n")) {
                                printLine(l);
                            }
                        }
                    } catch (Exception e) {
                        printLine("Erro ao ler o arquivo: " + e.getMessage(), ERROR_COLOR);
                    }
                } else {
                    printLine("Erro: Arquivo não encontrado.", ERROR_COLOR);
                }
                break;

            case "mkdir":
                if (parts.length < 2) {
                    printLine("Erro: Especifique o nome do diretório.", ERROR_COLOR);
                    break;
                }
                String newDirPath = currentDirectoryPath.isEmpty() ? parts[1]
                        : (currentDirectoryPath + "/" + parts[1]);
                if (os.getStorage().createDirectory(newDirPath)) {
                    printLine("Diretório criado: " + parts[1]);
                } else {
                    printLine("Erro ao criar diretório.", ERROR_COLOR);
                }
                break;

            case "rm":
                if (parts.length < 2) {
                    printLine("Erro: Especifique o nome do arquivo ou diretório.", ERROR_COLOR);
                    break;
                }
                String targetDel = currentDirectoryPath.isEmpty() ? parts[1]
                        : (currentDirectoryPath + "/" + parts[1]);
                if (os.getStorage().exists(targetDel)) {
                    if (os.getStorage().delete(targetDel)) {
                        printLine("Removido com sucesso: " + parts[1]);
                    } else {
                        printLine("Erro ao remover.", ERROR_COLOR);
                    }
                } else {
                    printLine("Erro: Arquivo ou diretório não encontrado.", ERROR_COLOR);
                }
                break;

            case "run":
                if (parts.length < 2) {
                    printLine("Erro: Especifique o arquivo para executar.", ERROR_COLOR);
                    break;
                }
                String fileName = parts[1];
                // Unlike the other commands, run builds a slash-prefixed path at the root: "" or
                // "/" with "prog" gives "/prog", while "USUARIO" gives "USUARIO/prog".
                String path = (currentDirectoryPath.isEmpty() || currentDirectoryPath.equals("/")) ? ("/" + fileName)
                        : (currentDirectoryPath + "/" + fileName);
                if (os.getStorage().exists(path)) {
                    // Execution is handed to OtherApp; runScript is called only if the launched or
                    // resumed application is an OtherApp.
                    Application app = os.launchOrResumeApplication(OtherApp.class);
                    if (app instanceof OtherApp) {
                        ((OtherApp) app).runScript(path);
                    }
                } else {
                    printLine("Erro: Arquivo não encontrado.", ERROR_COLOR);
                }
                break;

            case "exit":
                os.exitCurrentApplication();
                break;

            // Anything that is not a built-in runs as C code. A previous run that is still alive
            // is interrupted first. The new thread is a daemon, so it does not keep the JVM
            // running, and its result or error is printed through the synchronized printLine.
            default:
                // Try to execute as C-Code
                if (executionThread != null && executionThread.isAlive()) {
                    executionThread.interrupt();
                }
                executionThread = new Thread(() -> {
                    try {
                        String result = interpreter.executeInteractive(line);
                        if (result != null && !result.isEmpty()) {
                            printLine(result);
                        }
                    } catch (Exception e) {
                        printLine("Erro de sintaxe/interpretacao: " + e.getMessage(), ERROR_COLOR);
                    }
                });
                executionThread.setDaemon(true);
                executionThread.start();
                break;
        }
    }
}
