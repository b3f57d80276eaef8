/*
 * Multi-line text editor that keeps its text in one string and a caret index into it. handleInput
 * moves focus on mouse presses and, while focused, reads the key and character queue to move the
 * caret, delete, add newlines or insert printable characters. render rebuilds a word-wrapped line
 * list with each line's start offset, scrolls so the caret line stays visible, and draws the
 * visible lines clipped to the box. Up/Down navigation and getMaxScroll read that wrapped-line
 * cache, so they follow the layout of the latest render call, not edits made since then.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Focusable;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Componente de entrada de texto de múltiplas linhas.
 */
public class TextArea implements Widget, Focusable {
    /**
     * Bounds in pixels; contains and render use them directly, and render insets the text 8 px
     * from each side.
     */
    public int Left, Top, Width, Height;

    public String value = "";
    public String placeholder = "";

    // Cursor e Scroll
    private long lastBlink = System.currentTimeMillis();
    private boolean caretVisible = true;
    /**
     * Vertical scroll in pixels, subtracted from each line's y; handleScroll and the caret-follow
     * step in render both change it.
     */
    public int scrollOffset = 0;
    /**
     * Caret position as an index into value, from 0 to value.length(); -1 or any out-of-range
     * value is reset to the end of value by handleInput and by render.
     */
    public int cursorIndex = -1;
    /**
     * Wrapped lines from the latest render, without their '\n' characters; cachedLineStarts holds
     * each line's start index in value at the same position. render rebuilds both except when it
     * draws only the placeholder, and both are empty before the first rebuild.
     */
    private java.util.List<String> cachedWrappedLines = new java.util.ArrayList<>();
    private java.util.List<Integer> cachedLineStarts = new java.util.ArrayList<>();

    // Estilização
    public int[] colorBg = Theme.BG_SURFACE;
    public int[] colorBorder = Theme.BORDER;
    public int[] colorText = Theme.TEXT_PRIMARY;
    public int arc = 6;

    // Estados
    public boolean focused = false;
    public boolean showFocusGlow = false;

    public TextArea(int x, int y, int w, int h) {
        this.Left = x; this.Top = y; this.Width = w; this.Height = h;
    }

    /**
     * Inclusive on all four edges, so a point on the right or bottom border still counts as
     * inside.
     */
    public boolean contains(int mx, int my) {
        return mx >= Left && mx <= Left + Width && my >= Top && my <= Top + Height;
    }

    @Override
    public void handleInput(Input in) {
        // Gestão de foco pelo rato
        if (in.isMousePressed()) {
            boolean hit = contains(in.getMouseX(), in.getMouseY());
            if (hit) {
                // Only the press that gives focus calls clearBuffer; another press inside an area
                // that is already focused leaves the buffer alone.
                if (!focused) { focused = true; in.clearBuffer(); }
            } else if (focused) {
                focused = false;
            }
        }

        // Unfocused areas ignore keys, and the blink timer below also stops, so caretVisible keeps
        // its last value.
        if (!focused) return;

        // Sync cursor
        if (cursorIndex < 0 || cursorIndex > value.length()) cursorIndex = value.length();

        long now = System.currentTimeMillis();
        // Flips the caret at most once per call once more than 500 ms have passed; each edit or
        // move below forces it visible and restarts this timer.
        if (now - lastBlink > 500) { caretVisible = !caretVisible; lastBlink = now; }

        // Input loop
        while (true) {
            // A key code and a character are read together on each pass, and the loop ends only
            // when both are 0. A key branch and the character insertion below can both act on the
            // same pass.
            int key = in.getNextKey();
            char c = in.getNextChar();

            if (key == 0 && c == 0) break;

            // Navegação
            if (key == java.awt.event.KeyEvent.VK_LEFT) {
                cursorIndex = Math.max(0, cursorIndex - 1);
                caretVisible = true; lastBlink = now;
            } else if (key == java.awt.event.KeyEvent.VK_RIGHT) {
                cursorIndex = Math.min(value.length(), cursorIndex + 1);
                caretVisible = true; lastBlink = now;
            } else if (key == java.awt.event.KeyEvent.VK_UP) {
                // Navegar para cima
                int cLine = -1;
                for (int i = 0; i < cachedWrappedLines.size(); i++) {
                    int start = cachedLineStarts.get(i);
                    int len = cachedWrappedLines.get(i).length();
                    if (cursorIndex >= start && cursorIndex <= start + len) {
                        if (cursorIndex == start + len && i < cachedWrappedLines.size() - 1 && cachedLineStarts.get(i+1) == cursorIndex) continue;
                        cLine = i; break;
                    }
                }
                // Keeps the column, clamped to the previous line's length: offset 7 moving onto a
                // 4-character line lands at that line's index 4. On the first line, or with an
                // empty cache (cLine -1), the caret goes to index 0.
                if (cLine > 0) {
                    int prevStart = cachedLineStarts.get(cLine - 1);
                    int prevLen = cachedWrappedLines.get(cLine - 1).length();
                    int offset = cursorIndex - cachedLineStarts.get(cLine);
                    cursorIndex = prevStart + Math.min(offset, prevLen);
                } else cursorIndex = 0;
                caretVisible = true; lastBlink = now;
            } else if (key == java.awt.event.KeyEvent.VK_DOWN) {
                // Navegar para baixo
                int cLine = -1;
                for (int i = 0; i < cachedWrappedLines.size(); i++) {
                    int start = cachedLineStarts.get(i);
                    int len = cachedWrappedLines.get(i).length();
                    if (cursorIndex >= start && cursorIndex <= start + len) {
                        if (cursorIndex == start + len && i < cachedWrappedLines.size() - 1 && cachedLineStarts.get(i+1) == cursorIndex) continue;
                        cLine = i; break;
                    }
                }
                // Mirror of Up: moves to the same column on the next line, or to the end of value
                // when already on the last line or when no line was found.
                if (cLine != -1 && cLine < cachedWrappedLines.size() - 1) {
                    int nextStart = cachedLineStarts.get(cLine + 1);
                    int nextLen = cachedWrappedLines.get(cLine + 1).length();
                    int offset = cursorIndex - cachedLineStarts.get(cLine);
                    cursorIndex = nextStart + Math.min(offset, nextLen);
                } else cursorIndex = value.length();
                caretVisible = true; lastBlink = now;
            }
            // Backspace
            else if (key == java.awt.event.KeyEvent.VK_BACK_SPACE) {
                if (cursorIndex > 0) {
                    // Removes the character before the caret; at index 0 nothing happens.
                    value = value.substring(0, cursorIndex - 1) + value.substring(cursorIndex);
                    cursorIndex--;
                    caretVisible = true; lastBlink = now;
                }
            }
            // Enter (Newline)
            else if (key == java.awt.event.KeyEvent.VK_ENTER) {
                // This is the only way a '\n' enters value, since the printable check below
                // rejects control characters such as '\n'.
                value = value.substring(0, cursorIndex) + "\n" + value.substring(cursorIndex);
                cursorIndex++;
                caretVisible = true; lastBlink = now;
            }

            // Inserção de caracteres
            if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                // Accepts printable characters only: codes below 32, DEL (127) and other ISO
                // control characters are dropped.
                value = value.substring(0, cursorIndex) + c + value.substring(cursorIndex);
                cursorIndex++;
                caretVisible = true; lastBlink = now;
            }
        }
    }

    public void handleScroll(int amount) {
        // Each scroll unit moves one 15 px line. Only the lower bound 0 is applied here;
        // getMaxScroll is not consulted.
        scrollOffset += amount * 15;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    @Override
    public void render(Display d) {
        if (focused && showFocusGlow) {
            Panel glow = new Panel(Left - 3, Top - 3, Width + 6, Height + 6);
            glow.color = Theme.ACCENT;
            glow.alpha = 60;
            glow.radius = arc + 3;
            glow.bordered = false;
            glow.render(d);
        }

        Panel bg = new Panel(Left, Top, Width, Height);
        bg.color = colorBg;
        bg.radius = arc;
        bg.bordered = true;
        bg.lineColor = focused ? Theme.ACCENT : colorBorder;
        bg.lineAlpha = 255;
        bg.render(d);

        // With an empty value and a placeholder set, an unfocused area draws only the placeholder
        // and returns before the cache is rebuilt.
        if (value.isEmpty() && !placeholder.isEmpty() && !focused) {
            Label pLbl = new Label(Left + 8, Top + 15, Width - 16, placeholder);
            pLbl.fontName = "SansSerif";
            pLbl.fontStyle = 0;
            pLbl.fontSize = 12;
            pLbl.color = Theme.TEXT_MUTED;
            pLbl.render(d);
            return;
        }

        // Processamento Word Wrap / Cache
        cachedWrappedLines.clear();
        // The lines are measured with the same 12 pt SansSerif font used to draw them, so the wrap
        // widths match the drawn text.
        cachedLineStarts.clear();
        int lineStart = 0;
        StringBuilder currentLine = new StringBuilder();
        d.setFont("SansSerif", 0, 12);
        int maxW = Width - 16;

        // A '\n' ends a line without being stored, and lineStart skips past it. Any other
        // character is appended to currentLine and may trigger a wrap.
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\n') {
                cachedWrappedLines.add(currentLine.toString());
                cachedLineStarts.add(lineStart);
                currentLine.setLength(0);
                lineStart = i + 1;
            } else {
                currentLine.append(ch);
                // Estimativa barata antes de medir a largura real do texto
                if (currentLine.length() * 4 > maxW && d.getTextWidth(currentLine.toString()) > maxW) {
                    // The length*4 estimate skips measuring while the line is short. Once the line
                    // is too wide, the kept prefix runs up to and including the last space (a
                    // space at index 0 is not used), otherwise all but the newest character. It is
                    // then trimmed until it fits, but never below one character. The remainder
                    // stays in currentLine and lineStart advances by the kept length, so every
                    // start stays an index into value.
                    int lastSpace = currentLine.lastIndexOf(" ");
                    String partToKeep = (lastSpace > 0) ? currentLine.substring(0, lastSpace + 1) : currentLine.substring(0, currentLine.length() - 1);
                    while (partToKeep.length() > 0 && d.getTextWidth(partToKeep) > maxW) partToKeep = partToKeep.substring(0, partToKeep.length() - 1);
                    if (partToKeep.isEmpty()) partToKeep = currentLine.substring(0, 1);
                    cachedWrappedLines.add(partToKeep);
                    cachedLineStarts.add(lineStart);
                    lineStart += partToKeep.length();
                    currentLine.delete(0, partToKeep.length());
                }
            }
        }
        // The final line is always added, even when empty, so an empty value or a trailing '\n'
        // still gives the caret a line.
        cachedWrappedLines.add(currentLine.toString());
        cachedLineStarts.add(lineStart);

        if (cursorIndex < 0 || cursorIndex > value.length()) cursorIndex = value.length();

        int cursorLineIndex = 0; int cursorXOffset = 0;
        for (int i = 0; i < cachedWrappedLines.size(); i++) {
            int start = cachedLineStarts.get(i); int len = cachedWrappedLines.get(i).length();
            // Same line lookup as in handleInput; the caret's x offset is the measured width of
            // that line's text before the caret.
            if (cursorIndex >= start && cursorIndex <= start + len) {
                if (cursorIndex == start + len && i < cachedWrappedLines.size() - 1 && cachedLineStarts.get(i+1) == cursorIndex) continue;
                cursorLineIndex = i;
                d.setFont("SansSerif", 0, 12);
                cursorXOffset = d.getTextWidth(cachedWrappedLines.get(i).substring(0, cursorIndex - start));
                break;
            }
        }

        int lineHeight = 15;
        if (focused) {
            int cursorY = Top + 15 + cursorLineIndex * lineHeight - scrollOffset;
            if (cursorY < Top + 15) scrollOffset -= (Top + 15 - cursorY);
            if (cursorY > Top + Height - 10) scrollOffset += (cursorY - (Top + Height - 10));
        }

        d.pushClip();
        d.clipRect(Left, Top, Width, Height);
        // Each baseline is Top+15 plus 15 px per line minus the scroll. Lines whose baseline lies
        // more than one line height outside the box are skipped, and the clip trims the partly
        // visible ones.
        for (int i = 0; i < cachedWrappedLines.size(); i++) {
            int lineY = Top + 15 + i * lineHeight - scrollOffset;
            if (lineY > Top - lineHeight && lineY < Top + Height + lineHeight) {
                String lineText = cachedWrappedLines.get(i);
                Label lbl = new Label(Left + 8, lineY, Width - 16, lineText);
                lbl.fontName = "SansSerif";
                lbl.fontStyle = 0;
                lbl.fontSize = 12;
                lbl.color = colorText;
                lbl.render(d);

                if (focused && caretVisible && i == cursorLineIndex) {
                    d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                    // The caret is a 2 px wide, 14 px tall bar starting 12 px above the baseline,
                    // at the measured x offset.
                    d.fillRect(Left + 8 + cursorXOffset, lineY - 12, 2, 14);
                }
            }
        }
        d.popClip();
    }

    // Focusable Impl
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean f) { focused = f; }

    public int getMaxScroll() {
        // Content height is 15 px per cached line plus 30 px of padding. Example: 10 lines in a
        // 100 px box give 180 - 100 = 80. The value depends on the latest render's cache.
        int contentHeight = (cachedWrappedLines.size() * 15) + 30;
        return Math.max(0, contentHeight - Height);
    }
}
