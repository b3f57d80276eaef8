/*
 * A text editor tab that keeps a document as a mutable list of lines with a row/column cursor, and
 * rebuilds a widget tree of wrapped, numbered rows whenever something marks the layout dirty. Each
 * frame, update() reads one key, one char and the mouse, edits the lines or moves the cursor,
 * rebuilds the layout, scrolls the caret into view and passes the remaining input to the scroll
 * area. render() draws the rows, the caret, a line/column indicator and, when open, an AI composer
 * overlay. While the composer is open, update() sends keys to the prompt instead, and Enter starts
 * a background thread that sends the document and prompt to an AI chat service and replaces every
 * line with the reply. The visual-row mapping arrays that buildLayout fills drive caret placement,
 * scrolling and click hits, so any change to the lines, cursor or font must mark the layout dirty.
 */
package com.telrolin.app.ide;

import com.telrolin.app.help.HelpApp;
import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Spacer;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.util.ArrayList;
import java.util.List;

public class IdeTextTab implements IdeTab {
    
    private OperatingSystem os;
    /**
     * The list passed in is edited in place (set, add, remove, clear), so the caller's list sees
     * every edit. Cursor code indexes it directly, so it must hold at least one line.
     */
    private List<String> textLines;
    /**
     * cursory indexes textLines; cursorx is a character offset within that line, from 0 up to its
     * length inclusive.
     */
    private int cursory = 0, cursorx = 0;
    /**
     * Holds the previous frame's button state, so a click acts only on the frame the button goes
     * down.
     */
    private boolean mouseWasPressed = false;
    /**
     * The caret flips visibility every 500 ms. Any edit or click resets the timer and shows the
     * caret.
     */
    private long lastCaretBlink = 0;
    private boolean caretVisible = true;

    private boolean isAiComposerOpen = false;
    private String aiPrompt = "";
    /**
     * Set on the UI thread when a request starts and cleared in the worker's finally block. While
     * it is true, the composer ignores keys and clicks.
     */
    private boolean isAiLoading = false;
    private String aiError = null;
    private final TextField aiComposerField = new TextField(0, 0, 0, 0);

    // ── Paper scroll ─────────────────────────────────────────────────────
    private VerticalScrollArrangement paperScroll;
    /**
     * Set by every edit, cursor move, zoom or composer toggle. The next update or render consumes
     * it by rebuilding paperScroll.
     */
    private boolean layoutDirty = true;
    /**
     * Starting at -1 makes the first update or render always build the layout.
     */
    private int     lastW = -1, lastH = -1;

    // Visual-row → (logicalLine, charOffset)
    private int[] visualToLogical;
    /**
     * Parallel to visualToLogical. Entry v is the character offset in its logical line where
     * visual row v begins.
     */
    private int[] visualToOffset;
    private int   totalVisualRows;

    /**
     * Zooming keeps this between 10 and 64 in steps of 2. It also sets how many characters fit on
     * a wrapped row.
     */
    private int fontSize = 14;

    /**
     * Used for the row widgets, the scroll math and click hit-testing alike, so those three must
     * agree on it.
     */
    private static final int ROW_H = 28; // px per visual row
    private static final int CHARS_PER_ROW_FALLBACK = 60;

    public IdeTextTab(OperatingSystem os, List<String> textLines) {
        this.os = os;
        this.textLines = textLines;
    }

    public void setTextLines(List<String> textLines) {
        this.textLines = textLines;
        // Clamps the old cursor into the new text. For example, cursory 12 with a 5-line list
        // becomes 4.
        cursory = Math.min(cursory, textLines.size() - 1);
        cursorx = Math.min(cursorx, textLines.get(cursory).length());
        this.layoutDirty = true;
    }

    public boolean isAiComposerOpen() { return isAiComposerOpen; }
    public void closeAiComposer() { isAiComposerOpen = false; layoutDirty = true; }
    /**
     * Opening always starts with an empty prompt and no error message.
     */
    public void openAiComposer() { isAiComposerOpen = true; aiPrompt = ""; aiError=null; layoutDirty = true; }
    /**
     * Step of 2 with a cap. For example, 62 goes to 64, and 64 stays 64.
     */
    public void zoomIn() { fontSize = Math.min(64, fontSize + 2); layoutDirty = true; }
    public void zoomOut() { fontSize = Math.max(10, fontSize - 2); layoutDirty = true; }

    @Override
    public void onTabSelected() {
        layoutDirty = true;
    }

    // ── Build one row per visual line into VerticalScrollArrangement ─────
    private void buildLayout(int x, int y, int width, int height) {
        // A new scroll arrangement replaces the old one on every rebuild, so its scroll offset is
        // saved here and put back at the end.
        int oldScroll = (paperScroll != null) ? paperScroll.scrollY : 0;
        // 64 px are held back for the 40 px number column, the 14 px gap and a margin.
        int textColW = width - 64;

        // Wrap each logical line into visual rows (char-based)
        int charPx = Math.max(1, (int) Math.ceil(fontSize * 0.6)); // arredonda para cima: a linha quebrada cabe inteira
        // Example: fontSize 14 gives charPx ceil(8.4) = 9, and width 604 gives textColW 540, so 60
        // characters per row.
        int charsPerRow = Math.max(1, textColW / charPx);
        List<int[]> mapping = new ArrayList<>();
        for (int i = 0; i < textLines.size(); i++) {
            String line = textLines.get(i);
            // An empty line still gets one visual row at offset 0, so it keeps its number and can
            // hold the caret.
            if (line.isEmpty()) {
                mapping.add(new int[]{i, 0});
            } else {
                // A 130-character line at 60 per row yields rows starting at offsets 0, 60 and
                // 120.
                for (int pos = 0; pos < line.length(); pos += charsPerRow) {
                    mapping.add(new int[]{i, pos});
                }
            }
        }

        // Build visual↔logical mapping arrays
        totalVisualRows = mapping.size();
        // Both arrays are indexed by visual row, in document order. Row v is drawn v * ROW_H below
        // the content top.
        visualToLogical = new int[totalVisualRows];
        visualToOffset  = new int[totalVisualRows];
        for (int v = 0; v < totalVisualRows; v++) {
            visualToLogical[v] = mapping.get(v)[0];
            visualToOffset[v]  = mapping.get(v)[1];
        }

        // Build the scroll arrangement; the cursor's line is highlighted
        paperScroll = new VerticalScrollArrangement(x, y, width, height);
        paperScroll.BackgroundColor = Theme.BG_BASE;

        int[] lastLogical = {-1};
        for (int v = 0; v < totalVisualRows; v++) {
            int logLine  = visualToLogical[v];
            int charOff  = visualToOffset[v];
            String line  = textLines.get(logLine);
            // The last chunk is cut at the line end. For example, offset 120 on a 130-character
            // line takes characters 120 to 130.
            int endOff   = Math.min(charOff + charsPerRow, line.length());
            String chunk = line.substring(charOff, endOff);
            // Every wrapped row of the cursor's line gets the hover background, not only the row
            // holding the caret.
            boolean isActive = (logLine == cursory);

            // One HorizontalArrangement per visual row: [numCol][gap][textCol]
            HorizontalArrangement row = new HorizontalArrangement(0, 0, width, ROW_H);
            row.BackgroundColor = isActive ? Theme.SURFACE_HOVER : Theme.BG_BASE;

            // Line-number column (blank on wrapped continuation)
            Label num = new Label();
            // Only the first row of a logical line shows its 1-based number. Continuation rows
            // leave the column empty.
            if (charOff == 0) {
                num.Text = String.valueOf(logLine + 1);
            } else {
                num.Text = "";
            }
            num.Width  = 40;
            num.Height = ROW_H;
            // The muted text color is darkened by 15 on each channel, clamped to the valid color
            // range.
            num.TextColor = new int[]{
                Theme.clampColor(Theme.TEXT_MUTED[0] - 15),
                Theme.clampColor(Theme.TEXT_MUTED[1] - 15),
                Theme.clampColor(Theme.TEXT_MUTED[2] - 15)
            };
            num.FontSize = 11;
            num.FontTypeface = "Monospaced";
            num.TextAlignment = 2;

            // Gap between number column and text column
            Spacer numSpacer = new Spacer();
            numSpacer.Width = 14;

            // Text column
            Label txt = new Label();
            txt.Text = chunk;
            txt.Width = textColW;
            txt.Height = ROW_H;
            txt.TextColor     = Theme.TEXT_PRIMARY;
            txt.FontSize      = fontSize;
            txt.FontTypeface  = "Monospaced";
            txt.disableEllipsis = true;

            row.addComponent(num);
            row.addComponent(numSpacer);
            row.addComponent(txt);
            // Rows are added in visual-row order. The caret, scroll and click math rely on row v
            // sitting at v * ROW_H.
            paperScroll.addComponent(row);
        }

        // Restore scroll position
        paperScroll.scrollY = oldScroll;
    }

    // Find first visual row for a logical line
    private int firstVisualRowOf(int li) {
        // Linear scan that falls back to row 0 when no row belongs to the line.
        for (int v = 0; v < totalVisualRows; v++) {
            if (visualToLogical[v] == li) return v;
        }
        return 0;
    }

    // ── Caret visible visual row ─────────────────────────────────────────
    private int caretVisualRow() {
        // Last visual row for this line whose charOffset <= cursorx
        for (int v = totalVisualRows - 1; v >= 0; v--) {
            // Scanning backwards finds the last row of the cursor line that starts at or before
            // cursorx. With rows at 0, 60 and 120, cursorx 60 lands on the row starting at 60, not
            // at the end of the first row.
            if (visualToLogical[v] == cursory && visualToOffset[v] <= cursorx) return v;
        }
        return firstVisualRowOf(cursory);
    }

    /**
     * Scrolls only as far as needed to bring the caret row fully inside a viewport of the given
     * height.
     */
    private void ensureCaretVisible(int height) {
        if (paperScroll == null) return;
        int vr = caretVisualRow();
        int cursorTop    = vr * ROW_H;
        int cursorBottom = cursorTop + ROW_H;
        // Example: caret row 10 has top 280. With scrollY 300 it scrolls up to 280. With scrollY 0
        // and height 280, the bottom 308 forces scrollY 28.
        if (cursorTop < paperScroll.scrollY) {
            paperScroll.scrollY = cursorTop;
        } else if (cursorBottom > paperScroll.scrollY + height) {
            paperScroll.scrollY = cursorBottom - height;
        }
    }

    @Override
    public void update(Input input, int x, int y, int width, int height) {
        // render() makes the same check, so whichever runs first after a change or resize does the
        // rebuild.
        if (layoutDirty || width != lastW || height != lastH) {
            buildLayout(x, y, width, height);
            layoutDirty = false;
            lastW = width;
            lastH = height;
        }

        // Only one key and one character are taken per frame. A char of 0 means nothing was typed.
        int key    = input.getNextKey();
        char c     = input.getNextChar();
        int mx     = input.getMouseX();
        int my     = input.getMouseY();
        boolean isPressed = input.isMousePressed();

        long now = System.currentTimeMillis();
        if (now - lastCaretBlink > 500) {
            caretVisible = !caretVisible;
            lastCaretBlink = now;
        }

        int aiBtnW = 120;
        int aiBtnH = 34;
        int aiBtnX = x + width - aiBtnW - 20;
        int aiBtnY = y + 20;

        // The composer is modal. This branch returns early, so the editor and the scroll area get
        // no input while it is open.
        if (isAiComposerOpen) {
            if (!isAiLoading) {
                if (key == 27) {
                    isAiComposerOpen = false;
                } else if (key == 10 && aiPrompt.length() > 0) {
                    isAiLoading = true;
                    aiError = null;
                    // The prompt is copied here because the worker's finally block clears
                    // aiPrompt.
                    String p = aiPrompt;
                    new Thread(() -> {
                        try {
                            String cCheatSheet = HelpApp.generateFullDocumentation();
                            
                            AiChatService chatService = new AiChatService(os);
                            // Each request uses a fresh, anonymous service with cleared history,
                            // so earlier requests do not carry over.
                            chatService.setAnonymous(true);
                            chatService.clearHistory();
                            
                            // The whole current document goes into the prompt, and the reply is
                            // told to return the complete file, because it replaces the text
                            // wholesale.
                            String currentCode = String.join("\n", textLines);
                            String systemPrompt =
                                cCheatSheet + "\n\n" +
                                "=== REGRAS OBRIGATORIAS PARA GERAR CODIGO C ===\n" +
                                "Voce e um programador especialista na linguagem C do Aurora OS.\n" +
                                "=== COMANDOS DISPONIVEIS ===\n" + 
                                "IO: " + String.join(", ", AuroraGlobals.comandoLinguagemIO) + "\n" +
                                "Math: " + String.join(", ", AuroraGlobals.comandoLinguagemMatematica) + "\n" +
                                "Graficos: " + String.join(", ", AuroraGlobals.comandoLinguagemGraficos) + "\n" +
                                "Fisica: " + String.join(", ", AuroraGlobals.comandoLinguagemFisica) + "\n" +
                                "Input: " + String.join(", ", AuroraGlobals.comandoLinguagemInput) + "\n" +
                                "Audio e Tempo: " + String.join(", ", AuroraGlobals.comandoLinguagemAudio) + "\n" +
                                "TinyDB (Banco de Dados): " + String.join(", ", AuroraGlobals.comandoLinguagemTinyDB) + "\n" +
                                "Blocos nativos: if, else, while, int, float, char, String\n" +
                                "Aqui esta o codigo atual no editor:\n" + currentCode + "\n\n" +
                                "Tarefa do usuario: " + p + "\n\n" +
                                "REGRAS CRITICAS - NUNCA QUEBRE ESTAS REGRAS:\n" +
                                "1. Use APENAS os comandos de C padrao listados acima. Nao invente funcoes que nao estejam na lista.\n" +
                                "2. Para textos no terminal: use printf/puts/putchar. Para entrada de dados: use scanf.\n" +
                                "3. Para jogos ou aplicativos graficos: USE os novos comandos da categoria 'Motor Grafico 2D/3D', 'VFX e Raytracing' e 'Fisica Newtoniana'. \n" +
                                "   (ex: clearScreen, fillRect, emitParticles, setCameraPos, drawCube3D, stepPhysics, isKeyPressed).\n" +
                                "4. Para loops: use while(1) ou for para games, e insira delay(16) ou repaint() no final do loop grafico.\n" +
                                "5. RETORNE O ARQUIVO COMPLETO. Se for uma edicao, correcao ou adicao, retorne TODO o codigo com as alteracoes aplicadas. O codigo retornado substituira totalmente o codigo atual do editor. Nao responda com explicacoes, apenas o codigo.\n\n" +
                                "Agora gere o codigo C puro (sem markdown, sem ```). Apenas o codigo exato com quebras de linha reais.\n";
                            
                            AiResponse resp = chatService.process(systemPrompt, true);
                            
                            if (resp != null && !resp.isError()) {
                                // Markdown code fences are stripped and surrounding whitespace is
                                // trimmed before the text is split into lines.
                                String code = resp.fullText.replace("```c", "").replace("```", "").trim();
                                // A reply with no real line breaks has its literal backslash-n
                                // pairs turned into newlines. For example, "a;\nb;" written out as
                                // text becomes two lines.
                                if (!code.contains("\n")) code = code.replace("\\n", "\n");
                                
                                List<String> newLines = new ArrayList<>();
                                // String.split drops trailing empty strings, so blank lines at the
                                // end of the reply are not kept.
                                for (String l : code.split("\n")) {
                                    newLines.add(l);
                                }
                                if (newLines.isEmpty()) newLines.add("");
                                
                                // The contents are replaced in place rather than with a new list,
                                // so the caller's list also holds the generated code.
                                textLines.clear();
                                textLines.addAll(newLines);
                                
                                // Reset cursor to avoid out of bounds
                                if (cursory >= textLines.size()) cursory = textLines.size() - 1;
                                if (cursory < 0) cursory = 0;
                                cursorx = 0;
                                
                                // This runs on the worker thread. The next update or render picks
                                // up the flag and rebuilds the layout.
                                layoutDirty = true;
                                isAiComposerOpen = false;
                            } else {
                                // On a failed response the composer stays open and shows this
                                // message, which grows the panel from 60 to 82 px.
                                aiError = "Não consegui gerar o código. Tenta de novo!";
                            }
                        } catch (Exception e) {
                            aiError = "Deu um erro ao pedir ajuda. Tenta de novo!";
                        } finally {
                            // Runs after success, failure or exception, so the composer always
                            // leaves the loading state with an empty prompt.
                            isAiLoading = false;
                            aiPrompt = "";
                        }
                    }).start();
                } else if (key == 8) {
                    // Key 8 removes the last prompt character, and does nothing on an empty
                    // prompt.
                    if (aiPrompt.length() > 0) aiPrompt = aiPrompt.substring(0, aiPrompt.length()-1);
                } else if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                    aiPrompt += c;
                }
                
                // A new click outside the composer box closes it. The box geometry here must match
                // the one drawn in render().
                if (isPressed && !mouseWasPressed) {
                    int composerH = aiError != null ? 82 : 60;
                    int composerY = y + height - composerH - 20;
                    if (my < composerY || my > composerY + composerH || mx < x + 20 || mx > x + width - 20) {
                        isAiComposerOpen = false;
                    }
                }
            }
            mouseWasPressed = isPressed;
            return;
        }

        // ── Mouse click to move cursor ───────────────────────────────────
        if (isPressed && !mouseWasPressed && mx >= x && mx <= x + width && my >= y && my <= y + height) {
            // Adds the scroll offset to turn the screen y into a y within the content.
            int clickedY = my - y + (paperScroll != null ? paperScroll.scrollY : 0);
            // Clicked visual row; mapped back to its logical line and offset
            int lineIdx = clickedY / ROW_H;
            if (lineIdx >= 0 && lineIdx < totalVisualRows) {
                cursory = visualToLogical[lineIdx];
                // The text column starts 54 px from the left edge: the 40 px number column plus
                // the 14 px gap.
                int textX = mx - x - 54;
                if (textX < 0) textX = 0;

                int approxCharWidth = 9;
                // Estimates the column at 9 px per character from the row's start offset. For
                // example, textX 90 on a row starting at 60 gives cursorx 70, clamped to the line
                // length.
                cursorx = visualToOffset[lineIdx] + textX / approxCharWidth;
                if (cursorx > textLines.get(cursory).length()) cursorx = textLines.get(cursory).length();
                caretVisible = true; lastCaretBlink = System.currentTimeMillis();
                layoutDirty = true;
            }
        }

        // ── Keyboard input ───────────────────────────────────────────────
        boolean keysProcessed = false;
        // Key 10 splits the line at the cursor and moves the tail onto a new line below, with the
        // cursor at its start.
        if (key == 10) {
            String line = textLines.get(cursory);
            String p1 = line.substring(0, cursorx);
            String p2 = line.substring(cursorx);
            textLines.set(cursory, p1);
            textLines.add(cursory + 1, p2);
            cursory++;
            cursorx = 0;
            layoutDirty = true;
            keysProcessed = true;
        } else if (key == 37) {
            // Moving left from column 0 wraps to the end of the previous line. On the first line
            // it stays at 0.
            cursorx--;
            if (cursorx < 0) {
                if (cursory > 0) { cursory--; cursorx = textLines.get(cursory).length(); }
                else cursorx = 0;
            }
            layoutDirty = true;
            keysProcessed = true;
        } else if (key == 39) {
            // Moving right past the end wraps to the start of the next line. On the last line it
            // stays at the end.
            cursorx++;
            if (cursorx > textLines.get(cursory).length()) {
                if (cursory < textLines.size() - 1) { cursory++; cursorx = 0; }
                else cursorx = textLines.get(cursory).length();
            }
            layoutDirty = true;
            keysProcessed = true;
        } else if (key == 38) {
            // Up and down keep the column, clamped to the target line's length. At the first or
            // last line only the clamp applies.
            if (cursory > 0) cursory--;
            if (cursorx > textLines.get(cursory).length()) cursorx = textLines.get(cursory).length();
            layoutDirty = true;
            keysProcessed = true;
        } else if (key == 40) {
            if (cursory < textLines.size() - 1) cursory++;
            if (cursorx > textLines.get(cursory).length()) cursorx = textLines.get(cursory).length();
            layoutDirty = true;
            keysProcessed = true;
        } else if (key == 8) {
            // Key 8 deletes the character before the cursor. At column 0 it joins this line onto
            // the previous one and puts the cursor at the join point.
            if (cursorx > 0) {
                String line = textLines.get(cursory);
                textLines.set(cursory, line.substring(0, cursorx - 1) + line.substring(cursorx));
                cursorx--;
                layoutDirty = true;
                keysProcessed = true;
            } else if (cursory > 0) {
                String line = textLines.get(cursory);
                String prevLine = textLines.get(cursory - 1);
                textLines.set(cursory - 1, prevLine + line);
                textLines.remove(cursory);
                cursory--;
                cursorx = prevLine.length();
                layoutDirty = true;
                keysProcessed = true;
            }
        } else if (c != 0 && c >= 32) {
            String line = textLines.get(cursory);
            textLines.set(cursory, line.substring(0, cursorx) + c + line.substring(cursorx));
            cursorx++;
            layoutDirty = true;
            keysProcessed = true;
        }

        // The layout is rebuilt at once so ensureCaretVisible reads mapping arrays that match the
        // edited text.
        if (keysProcessed) {
            caretVisible = true; lastCaretBlink = System.currentTimeMillis();
            if (layoutDirty) {
                buildLayout(x, y, width, height);
                layoutDirty = false;
            }
            ensureCaretVisible(height);
        }

        // Pass remaining input to the scroll area
        if (paperScroll != null) {
            // Runs in every non-composer frame, including after edits, so the scroll area still
            // gets its share of the input.
            paperScroll.handleInput(input);
        }
        mouseWasPressed = isPressed;
    }

    @Override
    public void render(Display display, int x, int y, int width, int height) {
        // Rebuilds here too, so a resize or change made off the UI thread shows up even before the
        // next update.
        if (layoutDirty || width != lastW || height != lastH) {
            buildLayout(x, y, width, height);
            layoutDirty = false;
            lastW = width;
            lastH = height;
        }

        Panel editorBg = new Panel(x, y, width, height);
        editorBg.radius = 0;
        editorBg.color = Theme.BG_BASE;
        editorBg.alpha = 255;
        editorBg.render(display);

        display.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
        // One-pixel divider at x + 52, between the line-number column and the text.
        display.fillRect(x + 52, y, 1, height);

        // Render the paper scroll
        if (paperScroll != null) {
            paperScroll.render(display);
        }

        // Caret
        if (caretVisible && paperScroll != null && visualToLogical != null) {
            int vr = caretVisualRow();
            // Converts the caret row's content y to a screen y. The caret is drawn only when that
            // y falls inside the viewport.
            int ly = y + vr * ROW_H - paperScroll.scrollY;
            if (ly >= y && ly < y + height) {
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                String line = textLines.get(cursory);
                int col = Math.min(cursorx, line.length());
                // The caret x comes from measuring this row's text up to the cursor in the editor
                // font. For example, cursorx 65 on a row starting at 60 measures 5 characters.
                int colInRow = col - visualToOffset[vr];
                String before = line.substring(visualToOffset[vr], visualToOffset[vr] + Math.max(0, colInRow));
                display.setFont("Monospaced", 0, fontSize);
                int cx = x + 54 + display.getTextWidth(before);
                // A 2 px wide, 20 px tall bar, inset 4 px from the top of its 28 px row.
                display.fillRect(cx, ly + 4, 2, 20);
            }
        }

        // Cursor position indicator
        String info = "L:" + (cursory + 1) + " C:" + (cursorx + 1);
        int[] dimColor = {
            Theme.clampColor(Theme.TEXT_MUTED[0] - 20),
            Theme.clampColor(Theme.TEXT_MUTED[1] - 20),
            Theme.clampColor(Theme.TEXT_MUTED[2] - 20)
        };
        int iw = display.getTextWidth(info);
        Label infoLbl = new Label(x + width - iw - 20, y + height - 16, iw + 4, info);
        infoLbl.fontSize = 9;
        infoLbl.color = dimColor;
        infoLbl.render(display);

        // Render AI Composer Panel if open
        if (isAiComposerOpen) {
            boolean hasError = aiError != null;
            // Uses the same 82/60 heights and 20 px margins that the outside-click test in
            // update() uses.
            int composerH = hasError ? 82 : 60;
            int composerY = y + height - composerH - 20;
            int composerW = width - 40;
            int composerX = x + 20;
            
            // Translucent floating pane
            Theme.drawGlassPanel(display, composerX, composerY, composerW, composerH, 16);
            
            if (isAiLoading) {
                // The dots cycle every 1.5 s: one dot up to 500 ms, two up to 1000 ms, then three.
                long t = System.currentTimeMillis() % 1500;
                String dots = t > 1000 ? "..." : (t > 500 ? ".." : ".");
                Label loadingLbl = new Label(composerX + 20, composerY + 30, composerW - 40, " Analisando e gerando código" + dots);
                loadingLbl.fontSize = 13;
                loadingLbl.color = Theme.TEXT_PRIMARY;
                loadingLbl.render(display);
            } else {
                if (hasError) {
                    Label errLbl = new Label(composerX + 20, composerY + 8, composerW - 40, aiError);
                    errLbl.fontSize = 11;
                    errLbl.color = Theme.RED;
                    errLbl.render(display);
                }
                
                // The single field is repositioned every frame and only shows aiPrompt. Typing is
                // handled in update(), not by the field.
                aiComposerField.x = composerX + 20;
                aiComposerField.y = composerY + (hasError ? 39 : 17);
                aiComposerField.w = composerW - 40;
                aiComposerField.h = 26;
                aiComposerField.value = aiPrompt;
                aiComposerField.placeholder = "Diga o que quer construir hoje...";
                aiComposerField.render(display);
            }
        }
    }
}
