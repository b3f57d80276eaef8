/*
 * Single-line search field with an icon, a placeholder, a blinking caret and horizontal scrolling.
 * handleInput takes focus from mouse presses, then drains the key and char queue to move the
 * caret, delete or insert. It fires onTextChanged once if the text changed. render keeps
 * scrollOffset so the caret stays visible. Bounds fall back to the deprecated x/y/w/h fields
 * whenever a primary value is not positive.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Focusable;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

public class SearchBar implements Widget, Focusable {
    public int Left, Top, Width, Height;
    @Deprecated public int x=0, y=0, w=0, h=0;
    public String value = "";
    public String placeholder = "Pesquisar...";
    public boolean focused = false;
    public int maxLength = 200;
    public int arc = 20;

    // Events
    public java.util.function.Consumer<String> onTextChanged;
    public void TextChanged(String text) { if (onTextChanged != null) onTextChanged.accept(text); }

    // ── Aurora Visual ─────────────────────────────────────────
    public int[] bgColor = {255, 255, 255, 15};
    public int bgAlpha = 15;                  // Aurora glass
    public int[] borderColor = Theme.BORDER;
    public int borderAlpha = 80;
    public int[] accentColor = Theme.ACCENT;     // cor ao focar
    public int[] textColor = Theme.TEXT_PRIMARY;
    public int[] hintColor = Theme.TEXT_MUTED;
    public int iconPad = 14;                 // padding esquerdo para ícone
    public int iconSize = 16;

    private long lastBlink = System.currentTimeMillis();
    private boolean caretVis = true;
    /**
     * -1 means unset. Both handleInput and render reset any out-of-range value to the end of the
     * text.
     */
    public int cursorIndex = -1;
    public int scrollOffset = 0;

    public SearchBar(int x, int y, int w, int h) {
        this.Left = x; this.x = x; this.Top = y; this.y = y; this.Width = w; this.w = w; this.Height = h; this.h = h;
    }

    public boolean contains(int mx, int my) {
        // A primary value of 0 falls back to the deprecated field, which the constructor set to
        // the same number.
        int lx = Left > 0 ? Left : x;
        int ly = Top > 0 ? Top : y;
        int lw = Width > 0 ? Width : w;
        int lh = Height > 0 ? Height : h;
        return mx >= lx && mx <= lx + lw && my >= ly && my <= ly + lh;
    }

    @Override 
    public void handleInput(Input input) {
        if (input.isMousePressed()) {
            // Every press re-evaluates focus, so clicking outside the bar removes focus.
            focused = contains(input.getMouseX(), input.getMouseY());
        }
        if (!focused) return;

        long now = System.currentTimeMillis();
        // The caret toggles at most once per call, after more than 500 ms. Edits below force it
        // visible again.
        if (now - lastBlink > 500) { caretVis = !caretVis; lastBlink = now; }

        String before = value;
        if (cursorIndex < 0 || cursorIndex > value.length()) cursorIndex = value.length();

        // Each pass reads one key code and one char together. The loop ends only when both are 0,
        // so a key without a char, or a char without a key, is still handled.
        while (true) {
            int key = input.getNextKey();
            char c = input.getNextChar();
            if (key == 0 && c == 0) break; // Queue empty

                  if (key == 0x25) { // LEFT
                cursorIndex = Math.max(0, cursorIndex - 1); caretVis = true; lastBlink = now;
            } else if (key == 0x27) { // RIGHT
                cursorIndex = Math.min(value.length(), cursorIndex + 1); caretVis = true; lastBlink = now;
            } else if (key == 8) { // BACKSPACE
                if (cursorIndex > 0) {
                    // Backspace removes the char before the caret, so "abc" at index 2 becomes
                    // "ac" at index 1. At index 0 nothing happens.
                    value = value.substring(0, cursorIndex - 1) + value.substring(cursorIndex);
                    cursorIndex--;
                    caretVis = true; lastBlink = now;
                }
            }

            // Char handling
            if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                if (value.length() < maxLength) {
                    value = value.substring(0, cursorIndex) + c + value.substring(cursorIndex);
                    cursorIndex++;
                    caretVis = true; lastBlink = now;
                }
            }
        }

        // The text is compared with its value from before the loop. Several edits in one call fire
        // one event, and edits that restore the old text fire none.
        if (!value.equals(before)) TextChanged(value);
    }

    @Override
    public void render(Display d) {
        final int lx = Left > 0 ? Left : x;
        final int ly = Top > 0 ? Top : y;
        final int lw = Width > 0 ? Width : w;
        final int lh = Height > 0 ? Height : h;

        // Fundo translúcido com borda arredondada
        Panel bg = new Panel(lx, ly, lw, lh);
        bg.color = new int[]{255, 255, 255};
        bg.alpha = bgAlpha;
        bg.radius = arc;
        bg.bordered = true;
        bg.lineColor = focused ? accentColor : borderColor;
        bg.lineAlpha = focused ? 180 : borderAlpha;
        bg.render(d);

        // Ícone de busca (🔍)
        d.drawVectorIcon("search", lx + iconPad, ly + (lh - iconSize) / 2, iconSize, hintColor[0], hintColor[1], hintColor[2]);

        // maxW leaves 10 pixels of right padding and is the width the caret must stay inside.
        int textX = lx + iconPad + iconSize + 6;
        int textY = ly + (lh / 2) + 5;
        int maxW = lw - (textX - lx) - 10;

        if (cursorIndex < 0 || cursorIndex > value.length()) cursorIndex = value.length();

        if (value.isEmpty() && !focused) {
            Label hLbl = new Label(textX, textY, maxW, placeholder);
            hLbl.fontName = "SansSerif"; 
            hLbl.fontStyle = java.awt.Font.PLAIN; 
            hLbl.fontSize = 13;
            hLbl.color = hintColor;
            hLbl.render(d);
        } else {
            d.setFont("SansSerif", java.awt.Font.PLAIN, 13);
            int cursorX = d.getTextWidth(value.substring(0, cursorIndex));
            // Scrolling keeps the caret pixel inside [scrollOffset, scrollOffset + maxW]. For
            // example, a caret at 250 with maxW 200 and offset 0 gives offset 50.
            if (cursorX - scrollOffset < 0) scrollOffset = cursorX;
            else if (cursorX - scrollOffset > maxW) scrollOffset = cursorX - maxW;

            d.pushClip();
            d.clipRect(textX, ly, maxW, lh);
            d.setColor(textColor[0], textColor[1], textColor[2], 255);
            d.print(value, textX - scrollOffset, textY);

            if (focused && caretVis) {
                d.setColor(textColor[0], textColor[1], textColor[2], 255);
                d.fillRect(textX + cursorX - scrollOffset, ly + (lh - 13) / 2 - 1, 2, 15);
            }
            d.popClip();
        }
    }

    // === Focusable ===
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
}
