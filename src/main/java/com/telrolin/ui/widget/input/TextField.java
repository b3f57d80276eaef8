/*
 * Single-line text input with a masked mode, an optional caption, a hint and an error border. Two
 * sets of fields coexist: Left/Top/Width/Height, Text, Hint and PasswordVisible take precedence,
 * and the deprecated x/y/w/h, value, placeholder and masked are the fallbacks. handleInput handles
 * mouse focus and reads the key queue into a local copy of the text. It commits that copy to both
 * Text and value, with a TextChanged call, on Enter and at the end of each call. render measures
 * the caret position to scroll the text sideways and draws it clipped inside the box.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Focusable;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Campo de entrada de texto (TextBox) profissional.
 * Suporta foco, cursor com piscar, rolagem de texto longo e validação visual.
 */
public class TextField implements Widget, Focusable {
    public int Left, Top, Width, Height;
    public String Text = "";
    public String Hint = "";
    public boolean Enabled = true;
    public boolean Visible = true;
    public boolean PasswordVisible = false;
    /**
     * Font size for the text and hint; it also sets the caret height.
     */
    public int FontSize = 12;
    public int[] TextColor = Theme.TEXT_PRIMARY;
    public int[] BackgroundColor = Theme.BG_SURFACE;
    public boolean errorState = false;
    /**
     * RGB border color drawn over the normal border while errorState is true.
     */
    public int[] errorColor = {220, 50, 50};

    // Eventos
    public java.util.function.Consumer<String> onTextChanged;
    public Runnable onGotFocus;
    public Runnable onLostFocus;
    public Runnable onEnter;
    public Runnable onEsc;

    /**
     * These helpers run a callback only when one is set; handleInput and setFocused call them.
     */
    public void TextChanged(String text) { if (onTextChanged != null) onTextChanged.accept(text); }
    public void GotFocus() { if (onGotFocus != null) onGotFocus.run(); }
    public void LostFocus() { if (onLostFocus != null) onLostFocus.run(); }

    // Compatibility
    @Deprecated public int x = 0, y = 0, w = 0, h = 0;
    @Deprecated public String value = "";
    @Deprecated public String placeholder = "";
    @Deprecated public boolean masked = false;

    public int arc = 6; // border radius
    /**
     * Limits typed insertions only; text assigned to Text or value directly is not cut.
     */
    public int maxLength = 200;
    public boolean focused = false;
    public boolean showFocusGlow = false;
    public String labelText; // Label acima do campo
    public boolean readOnly = false;     // Modo somente leitura
    private long lastBlink = System.currentTimeMillis();
    private boolean caretVisible = true;
    /**
     * Caret index into the current text; -1 or any out-of-range value is reset to the end of the
     * text before use.
     */
    public int cursorIndex = -1;
    /**
     * Horizontal pixel shift of the text, recomputed in render to keep the caret inside the box.
     */
    public int scrollOffset = 0;

    public TextField() {}
    /**
     * Fills both coordinate sets with the same values.
     */
    public TextField(int x, int y, int w, int h) {
        this.Left = x; this.x = x;
        this.Top = y; this.y = y;
        this.Width = w; this.w = w;
        this.Height = h; this.h = h;
    }

    public boolean contains(int mx, int my) {
        // A new-style coordinate of 0 or less falls back to the deprecated one, so Left 0 with x
        // 50 uses 50; render resolves the bounds the same way.
        int lx = Left > 0 ? Left : x;
        int ly = Top > 0 ? Top : y;
        int lw = Width > 0 ? Width : w;
        int lh = Height > 0 ? Height : h;
        return mx >= lx && mx <= lx + lw && my >= ly && my <= ly + lh;
    }

    @Override
    public void handleInput(Input in) {
        // Visible fields go on when they are enabled or readOnly; a disabled field that is not
        // readOnly ignores input.
        if (!Visible || !Enabled && !readOnly) return;

        // Gestão de foco (Mouse)
        if (in.isMousePressed()) {
            boolean hit = contains(in.getMouseX(), in.getMouseY());
            // A readOnly field never gains focus from the mouse, and any press, inside or outside,
            // takes focus away from it.
            if (hit && !readOnly) {
                if (!focused) {
                    focused = true;
                    GotFocus();
                    in.clearBuffer();
                }
            } else if (focused) {
                focused = false;
                LostFocus();
            }
        }

        if (!focused || readOnly) return;

        // Piscar o cursor
        long now = System.currentTimeMillis();
        if (now - lastBlink > 500) { caretVisible = !caretVisible; lastBlink = now; }

        // Inicializar índice se necessário
        String current = Text.isEmpty() ? value : Text;
        // Text is used when non-empty, otherwise the deprecated value; the caret is clamped
        // against whichever is chosen.
        if (cursorIndex < 0 || cursorIndex > current.length()) cursorIndex = current.length();

        // Loop de Input
        String next = current;
        // Edits go into next, while current holds the last committed text, so a commit is detected
        // by comparing the two.
        while (true) {
            int key = in.getNextKey();
            char c = in.getNextChar();

            if (key == 0 && c == 0) break;

            // Enter commits pending edits first, so onEnter sees the updated Text. Escape only
            // runs onEsc and keeps both the focus and the text.
            if (key == java.awt.event.KeyEvent.VK_ENTER) {
                if (!next.equals(current)) {
                    Text = next;
                    value = next;
                    TextChanged(next);
                    current = next;
                }
                if (onEnter != null) onEnter.run();
            } else if (key == java.awt.event.KeyEvent.VK_ESCAPE) {
                if (onEsc != null) onEsc.run();
            }
            // Navegação
            else if (key == java.awt.event.KeyEvent.VK_LEFT) {
                cursorIndex = Math.max(0, cursorIndex - 1);
                caretVisible = true; lastBlink = now;
            } else if (key == java.awt.event.KeyEvent.VK_RIGHT) {
                cursorIndex = Math.min(next.length(), cursorIndex + 1);
                caretVisible = true; lastBlink = now;
            }

            // Backspace
            if (key == java.awt.event.KeyEvent.VK_BACK_SPACE) {
                // Backspace and insertion are separate if-blocks, so they run whatever branch of
                // the chain above matched.
                if (cursorIndex > 0) {
                    next = next.substring(0, cursorIndex - 1) + next.substring(cursorIndex);
                    cursorIndex--;
                    caretVisible = true; lastBlink = now;
                }
            }
            
            // Inserir caractere
            if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                // At maxLength further characters are dropped and the caret stays where it is.
                if (next.length() < maxLength) {
                    next = next.substring(0, cursorIndex) + c + next.substring(cursorIndex);
                    cursorIndex++;
                    caretVisible = true; lastBlink = now;
                }
            }
        }

        // Final commit: both fields get the new text and TextChanged fires once with the result of
        // the whole batch.
        if (!next.equals(current)) {
            Text = next;
            value = next;
            TextChanged(next);
        }
    }

    @Override
    public void render(Display d) {
        if (!Visible) return;

        int lx = Left > 0 ? Left : x;
        int ly = Top > 0 ? Top : y;
        int lw = Width > 0 ? Width : w;
        int lh = Height > 0 ? Height : h;
        // Text and hint use the same fallbacks as handleInput; null colors fall back to theme
        // defaults.
        String current = Text.isEmpty() ? value : Text;
        String hint = Hint.isEmpty() ? placeholder : Hint;
        boolean pw = PasswordVisible || masked;
        int[] fg = TextColor != null ? TextColor : Theme.TEXT_PRIMARY;
        int[] bg = BackgroundColor != null ? BackgroundColor : Theme.BG_SURFACE;

        // Label acima do campo
        String lt = labelText != null ? labelText : "";
        if (!lt.isEmpty()) {
            // The caption baseline sits 6 px above the box top.
            com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label(lx, ly - 6, lw, lt);
            lbl.fontName = "SansSerif"; lbl.fontStyle = 0; lbl.fontSize = 11;
            lbl.color = Theme.TEXT_MUTED; lbl.render(d);
        }

        // Efeito de brilho se focado
        if (focused && showFocusGlow) {
            Panel glow = new Panel(lx - 3, ly - 3, lw + 6, lh + 6);
            glow.color = Theme.ACCENT;
            glow.alpha = 60;
            glow.radius = arc + 3;
            glow.bordered = false;
            glow.render(d);
        }

        // Fundo do campo
        Panel bgPanel = new Panel(lx, ly, lw, lh);
        bgPanel.color = bg;
        bgPanel.radius = arc;
        bgPanel.bordered = true;
        bgPanel.lineColor = focused ? Theme.ACCENT : Theme.BORDER;
        bgPanel.lineAlpha = 255;
        bgPanel.render(d);

        // Indicador de erro
        if (errorState) {
            // The fill is transparent (alpha 0), so only the error-colored border is drawn over
            // the normal one.
            Panel errRing = new Panel(lx, ly, lw, lh);
            errRing.color = new int[]{0, 0, 0}; errRing.alpha = 0;
            errRing.radius = arc;
            errRing.bordered = true;
            errRing.lineColor = errorColor;
            errRing.lineAlpha = 255;
            errRing.render(d);
        }

        // Texto e Clipping
        String shown = pw ? "*".repeat(current.length()) : current;
        // Masked mode draws one '*' per character, so the caret index maps onto the shown string
        // directly.
        if (cursorIndex < 0 || cursorIndex > shown.length()) cursorIndex = shown.length();

        // The hint shows only when there is no text and the field is unfocused; its baseline and
        // the text's are both at half height plus 5 px.
        if (shown.isEmpty() && !hint.isEmpty() && !focused) {
            // Desenhar placeholder
            com.telrolin.ui.widget.display.Label pLbl = new com.telrolin.ui.widget.display.Label(lx + 8, ly + lh / 2 + 5, lw - 16, hint);
            pLbl.fontName = "SansSerif";
            pLbl.fontStyle = 0;
            pLbl.fontSize = FontSize;
            pLbl.color = Theme.TEXT_MUTED;
            pLbl.render(d);
        } else {
            // Lógica de rolagem (Scroll) para textos longos
            d.setFont("SansSerif", 0, FontSize);
            int maxW = lw - 16;
            // Scrolling keeps the caret x within 0..maxW of the visible area. Example: a 200 px
            // box gives maxW 184; a caret at 250 px with scrollOffset 0 sets scrollOffset to 66,
            // and moving the caret back to 40 px then sets it to 40.
            int cursorX = d.getTextWidth(shown.substring(0, cursorIndex));

            if (cursorX - scrollOffset < 0) scrollOffset = cursorX;
            else if (cursorX - scrollOffset > maxW) scrollOffset = cursorX - maxW;

            d.pushClip();
            d.clipRect(lx + 8, ly, lw - 16, lh);

            int textY = ly + lh / 2 + 5;
            d.setColor(fg[0], fg[1], fg[2], 255);
            d.print(shown, lx + 8 - scrollOffset, textY);

            // Cursor interno (Caret)
            if (focused && !readOnly && caretVisible) {
                // The caret spans FontSize+2 px, centered vertically, and uses the text color set
                // just above.
                d.fillRect(lx + 8 + cursorX - scrollOffset, ly + (lh - FontSize) / 2 - 1, 2, FontSize + 2);
            }

            d.popClip();
        }
    }

    // Focusable Impl
    @Override public boolean isFocused() { return focused; }
    /**
     * Callbacks fire only when the focus state actually changes.
     */
    @Override public void setFocused(boolean f) {
        if (focused != f) {
            focused = f;
            if (f) GotFocus(); else LostFocus();
        }
    }
}
