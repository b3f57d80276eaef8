/*
 * Acts as the console of a running C interpreter, showing the program's text output and collecting
 * typed input. The interpreter side appends text and reads input state through the CConsole
 * methods, while update and render run each frame on the UI side. The text buffer is therefore
 * guarded by synchronizing on itself, and the shared flags are volatile. A scanf-style read works
 * as a handshake: the waiting flag is set, then ENTER makes submitInput store the typed value,
 * mark it ready, clear the flag and notify scanfLock.
 */
package com.telrolin.app.ide;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.engine.CEngine;
import com.telrolin.ui.core.LayoutApp;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IdeConsoleTab implements IdeTab, CEngine.CInterpreter.CConsole {

    // ---- Estado da aba ----
    private final StringBuilder consoleText = new StringBuilder();
    /**
     * scrollY is a pixel offset from the top. autoScroll pins it to the bottom on every render
     * until the mouse wheel is used.
     */
    private int     scrollY    = 0;
    private boolean autoScroll = true;
    private String  inputValue = "";
    private boolean caretVisible  = true;
    private long    lastCaretToggle = 0;

    // ---- Bloqueio scanf ----
    private final Object        scanfLock       = new Object();
    /**
     * These flags are read and written by both the interpreter thread and the UI thread, which is
     * why they are volatile.
     */
    private volatile boolean    waitingForInput  = false;
    private volatile boolean    scanfReady       = false;
    private volatile String     scanfResult      = "";
    /**
     * Holds the latest Input passed to update and is exposed through getInput; it is null until
     * the first update.
     */
    private volatile Input      currentInput;
    private volatile boolean    hasGraphics      = false;

    private static final int LINE_H = 15;
    private static final int INPUT_H = 26;

    /** Reseta o console completamente. */
    public void clear() {
        // Unlike clearConsole, this also drops pending input and resets the scanf and graphics
        // flags.
        synchronized (consoleText) { consoleText.setLength(0); }
        inputValue = ""; scrollY = 0; autoScroll = true;
        waitingForInput = false; scanfReady = false; hasGraphics = false;
    }

    /** Indica se o programa ativou gráficos durante esta execução. */
    public boolean hasGraphics() { return hasGraphics; }

    /** Define se o programa usa gráficos. */
    public void setHasGraphics(boolean v) { hasGraphics = v; }

    /** Substitui o conteúdo do console pelo resultado da execução. */
    public void setExecutionResult(String result) {
        synchronized (consoleText) {
            consoleText.setLength(0);
            // A null result leaves the console empty.
            consoleText.append(result != null ? result : "");
        }
        scrollY    = 0;
        autoScroll = true;
    }
    // ---- Implementação de CEngine.CInterpreter.CConsole ----

    @Override
    public void appendConsole(String text) {
        if (text == null) return;
        synchronized (consoleText) {
            consoleText.append(text);
            // Every appended chunk ends with a newline, so each call starts a new line:
            // appendConsole("a") followed by appendConsole("b\n") yields a\nb\n.
            if (!text.endsWith("\n")) consoleText.append('\n');
        }
        // New output switches back to following the bottom, even after the user has scrolled away.
        autoScroll = true;
    }

    @Override
    public void clearConsole() {
        synchronized (consoleText) { consoleText.setLength(0); }
        scrollY = 0; autoScroll = true;
    }

    @Override
    public boolean isWaitingForInput() { return waitingForInput; }

    @Override
    public void setWaitingForInput(boolean v) { waitingForInput = v; }

    @Override
    public Object getScanfLock() { return scanfLock; }

    @Override
    public boolean isScanfReady() { return scanfReady; }

    @Override
    public void setScanfReady(boolean v) { scanfReady = v; }

    @Override
    public void setScanfResult(String v) { scanfResult = v; }

    @Override
    public String getScanfResult() { return scanfResult; }

    @Override
    public Input getInput() { return currentInput; }

    @Override
    public void onGraphicsActivated() { hasGraphics = true; }

    @Override
    public List<String> getConsoleLines() {
        String text;
        synchronized (consoleText) { text = consoleText.toString(); }
        // Splitting with limit -1 keeps trailing empty strings, so a\nb\n gives [a, b, ""]. An
        // empty buffer gives an empty list.
        return text.isEmpty() ? Collections.<String>emptyList()
                              : Arrays.asList(text.split("\n", -1));
    }

    @Override
    public String getCurrentInput() { return inputValue; }

    @Override
    public void onTabSelected() {
        // nada especial
    }

    // ---- Ciclo de vida ----

    @Override
    public void update(Input input, int x, int y, int w, int h) {
        currentInput = input;

        // Scroll do console
        int wheel = input.getMouseScroll();
        if (wheel != 0) {
            // Each wheel notch moves 20px. Only the lower bound is clamped here; render clamps the
            // upper one.
            scrollY   += wheel * 20;
            if (scrollY < 0) scrollY = 0;
            autoScroll = false;
        }

        // Teclado — entrada de texto
        int key = input.getNextKey();
        char c  = input.getNextChar();

        // Only one key code and one character are consumed per update. Backspace is recognised by
        // key code 8 or by the \b and DEL characters.
        if (key == 8 || c == '\b' || c == 127) {
            if (!inputValue.isEmpty()) inputValue = inputValue.substring(0, inputValue.length() - 1);
        } else if (key == 10 || c == '\n' || c == '\r') {
            submitInput();
        } else if (!Character.isISOControl(c) && c != 0 && inputValue.length() < 120) {
            inputValue += c;
        }
    }

    private void submitInput() {
        String val  = inputValue;
        inputValue  = "";
        // The submitted value is echoed with a "> " prefix, which render colours green.
        appendConsole("> " + val);

        // Outside a pending read the value is only echoed. The result and ready flag are set
        // inside the lock before notifyAll, so the woken reader sees both.
        if (waitingForInput) {
            synchronized (scanfLock) {
                scanfResult  = val;
                scanfReady   = true;
                waitingForInput = false;
                // Acorda o thread do interpretador que aguarda em scanfLock
                scanfLock.notifyAll();
            }
        }
    }

    @Override
    public void render(Display display, int x, int y, int w, int h) {
        // Blink da caret (~500ms)
        long now = System.currentTimeMillis();
        // The caret toggles only when render runs at least 500ms after the last toggle.
        if (now - lastCaretToggle >= 500) { caretVisible = !caretVisible; lastCaretToggle = now; }

        // --- Área do console ---
        int conH = h - INPUT_H - 6;

        Panel cb = new Panel(x, y, w, conH);
        cb.radius      = 0;
        cb.color       = Theme.BG_BASE;
        cb.alpha       = 255;
        cb.bordered    = false;
        cb.render(display);

        // Linhas
        String text;
        synchronized (consoleText) { text = consoleText.toString(); }
        String[] lines = text.isEmpty() ? new String[0] : text.split("\n", -1);

        int contentH  = lines.length * LINE_H;
        // maxScroll leaves 30px of slack. For example, 40 lines at 15px make 600px, and with conH
        // 300 the limit is 600 - 270 = 330.
        int maxScroll = Math.max(0, contentH - (conH - 30));
        if (autoScroll) scrollY = maxScroll;
        if (scrollY > maxScroll) scrollY = maxScroll;

        display.setFont("Monospaced", 0, 12);
        int yOff     = y + 20 - scrollY;

        display.setClip(x, y, w, conH);

        for (String line : lines) {
            // Lines outside the visible band are skipped. At scroll 0 the first line sits 20px
            // below the top.
            if (yOff > y + 5 && yOff < y + conH + LINE_H) {
                // The colour is picked from the line's prefix, checked in this order: error tags,
                // [scanf] notices, echoed input, then the default.
                if (line.startsWith("[ERRO") || line.startsWith("[Erro")) {
                    display.setColor(255, 105, 97);  // vermelho
                } else if (line.startsWith("[scanf]")) {
                    display.setColor(255, 214, 10);  // amarelo
                } else if (line.startsWith("> ")) {
                    display.setColor(105, 220, 130); // verde
                } else {
                    display.setColor(235, 235, 235);
                }
                display.print(line, x + 10, yOff);
            }
            yOff += LINE_H;
        }
        display.clearClip();

        // Scrollbar do console
        int sbX = x + w - 10;
        // Dragging the scrollbar can replace scrollY before the scrollbar is drawn.
        scrollY = LayoutApp.handleScrollbarDrag(null, sbX, y, 10, conH, scrollY, maxScroll);
        LayoutApp.drawScrollbar(display, sbX, y, 10, conH, scrollY, maxScroll);

        // --- Input bar ---
        int iy = y + conH + 6;

        Panel ib = new Panel(x, iy, w, INPUT_H);
        ib.radius      = 8;
        // A pending read highlights the input bar with a dark yellow fill and a yellow border.
        ib.color       = waitingForInput ? new int[]{55, 50, 20} : Theme.BG_SURFACE;
        ib.alpha       = 255;
        ib.bordered    = waitingForInput;
        ib.lineColor   = new int[]{255, 214, 10};
        ib.render(display);

        // Texto do input
        display.setFont("Monospaced", 0, 12);
        String prompt = "> " + inputValue;
        display.setColor(105, 220, 130);
        int textBaseline = iy + 19 - 2; // centraliza verticalmente
        display.print(prompt, x + 10, textBaseline);

        // Caret piscante
        if (caretVisible) {
            int promptW = display.getTextWidth(prompt);
            // The caret sits one pixel past the measured width of the prompt text.
            int caretX  = x + 10 + promptW + 1;
            Panel caret = new Panel(caretX, iy + 6, 2, INPUT_H - 12);
            caret.color = new int[]{105, 220, 130};
            caret.alpha = 255;
            caret.radius = 0;
            caret.bordered = false;
            caret.render(display);
        }

        // Hint de input (amarelo quando scanf aguarda)
        String hint = waitingForInput
            ? "Seu programa está esperando! Digite um valor e aperte ENTER."
            : "Saída do seu programa em C. Digite e aperte ENTER para enviar entradas.";
        Label hl = new Label(x + 10, iy - 8, w - 20, hint);
        hl.fontSize = 10;
        hl.color    = waitingForInput ? new int[]{255, 214, 10} : new int[]{150, 150, 150};
        hl.render(display);
    }
}
