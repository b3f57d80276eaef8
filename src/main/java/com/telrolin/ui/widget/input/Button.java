/*
 * A clickable widget that draws a bordered panel with an aligned label and turns a mouse press
 * inside its bounds into Click, which runs onClick. The public Left, Top, Width and Height fields
 * are shared by handleInput, contains and render, so moving the button only needs those fields
 * changed. Focus is held in focused: setFocused fires GotFocus or LostFocus, and render draws an
 * accent border and glow while it is set.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Focusable;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

public class Button implements Widget, Focusable {

    public String Text = "";
    public int[] BackgroundColor = Theme.BG_SURFACE;
    public int[] TextColor = Theme.TEXT_PRIMARY;
    public boolean Enabled = true;
    public boolean Visible = true;
    public int Left, Top, Width, Height;
    public double WidthPercent, HeightPercent;
    public int FontSize = 14;
    public boolean FontBold = false;
    public boolean FontItalic = false;
    public String FontTypeface = "SansSerif";
    public String Image = "";

    public int Shape = 0;
    public String iconName = null;

    /**
     * Read by render: 1 centres the content, 2 right-aligns it 8 pixels from the right edge, and
     * any other value starts it 8 pixels from the left.
     */
    public int TextAlignment = 1;
    public boolean WordWrap = false;
    public boolean ShowFeedback = true;

    public Runnable onClick;
    public void TouchDown() {  }
    public void TouchUp() {  }
    public void Click() { if (onClick != null) onClick.run(); }
    public void LongClick() {  }
    public void GotFocus() { }
    public void LostFocus() { }

    @Override
    public void handleInput(Input in) {
        // Hidden or disabled buttons leave the press untouched in the input buffer.
        if (!Visible || !Enabled) return;

        if (in.isMousePressed()) {
            int mx = in.getMouseX();
            int my = in.getMouseY();

            // The bounds test is inclusive on every edge, so a 100-pixel-wide button accepts x
            // from Left to Left+100, which is 101 columns; contains uses the same test.
            if (mx >= Left && mx <= Left + Width && my >= Top && my <= Top + Height) {
                Click();
                in.clearBuffer();
            }
        }
    }

    public Button(int x, int y, int w, int h, String text, int[] bg, int[] fg) {
        this.Left = x; this.Top = y; this.Width = w; this.Height = h;
        this.Text = text; this.BackgroundColor = bg; this.TextColor = fg;
        this.Shape = 1;
    }

    public Button() {}

    @Deprecated public int y = 0;

    public boolean contains(int mx, int my) {
        return mx >= Left && mx <= Left + Width && my >= Top && my <= Top + Height;
    }
    public boolean focused = false;

    @Deprecated public int arc = 14;
    @Deprecated public int fontSize = 14;
    @Deprecated public int fontStyle = 0;

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public void setFocused(boolean focused) {
        // Callbacks fire only on a real change, so setting the same value twice runs GotFocus or
        // LostFocus at most once.
        if (this.focused != focused) {
            this.focused = focused;
            if (focused) GotFocus();
            else LostFocus();
        }
    }

    @Deprecated
    public void render(Display display, boolean hovered) {
        render(display);
    }

    @Override
    public void render(Display display) {
        if (!Visible) return;

        Panel bg = new Panel(Left, Top, Width, Height);
        bg.color = BackgroundColor;
        bg.bordered = true;
        bg.lineColor = Theme.BORDER;
        // Shape 1 = rounded, 3 = pill, anything else = square
        bg.radius = (Shape == 1) ? 14 : (Shape == 3 ? Math.min(Width, Height) / 2 : 0);
        bg.alpha = Enabled ? 255 : 128;

        if (focused) {
            bg.lineColor = Theme.ACCENT;

            // The glow is drawn before bg, which then covers its centre and leaves a 3-pixel ring;
            // its radius grows by 3 to stay concentric with the rounded border.
            Panel glow = new Panel(Left - 3, Top - 3, Width + 6, Height + 6);
            glow.color = Theme.ACCENT;
            glow.alpha = 60;
            glow.radius = bg.radius + 3;
            glow.bordered = false;
            glow.render(display);
        }

        bg.render(display);

        int style = 0;
        if (FontBold)   style |= 1;
        if (FontItalic) style |= 2;

        // The font must be set before getTextWidth so the measurement matches the font the label
        // draws with.
        display.setFont(FontTypeface, style, FontSize);

        int textX = Left + 8;
        int tw = display.getTextWidth(Text);
        int totalWidth = tw;

        int iconSize = FontSize + 4;
        if (iconName != null && !iconName.isEmpty()) {
            // An icon adds FontSize+4 plus a 6-pixel gap to the width used for alignment; at
            // FontSize 14 that is 24 extra pixels.
            totalWidth += iconSize + 6;
        }
        if (TextAlignment == 1) {
            // Example: Width 120 and totalWidth 60 put textX at Left+30; text wider than the
            // button gives a negative offset, so it starts left of Left.
            textX = Left + (Width - totalWidth) / 2;
        } else if (TextAlignment == 2) {
            textX = Left + Width - totalWidth - 8;
        }

        Label lbl = new Label(textX, Top, Width, Text);
        lbl.iconName = iconName;
        lbl.Height = Height;
        lbl.fontName = FontTypeface;
        lbl.fontStyle = style;
        lbl.fontSize = FontSize;
        lbl.color = TextColor;
        lbl.alpha = Enabled ? 255 : 128;
        lbl.WordWrap = WordWrap;

        lbl.render(display);
    }
}
