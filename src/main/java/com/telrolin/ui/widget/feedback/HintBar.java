/*
 * Draws a one-line bar: a flat, borderless, opaque panel followed by the text centred across the
 * same rectangle. alertMode switches the text to alertColor. The bar takes no input.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

public class HintBar implements Widget {

    /**
     * Only Height has an initial value (20); Left, Top and Width start at 0 unless the
     * four-argument constructor sets them.
     */
    public int Left, Top, Width, Height = 20;
    public boolean Visible = true;
    public String text = "";
    public int fontSize = 11;
    public int[] textColor = Theme.BORDER;
    public int[] bgColor = Theme.BG_SURFACE;
    public boolean alertMode = false;
    public int[] alertColor = {220, 80, 80};

    public HintBar() {}

    public HintBar(int left, int top, int width, String text) {
        this.Left = left; this.Top = top; this.Width = width; this.text = text;
    }

    @Override
    public void render(Display display) {
        if (!Visible) return;

        Panel bg = new Panel(Left, Top, Width, Height);
        bg.color = bgColor;
        bg.bordered = false;
        bg.radius = 0;
        bg.alpha = 255;
        bg.render(display);

        Label lbl = new Label(Left, Top, Width, text);
        lbl.TextAlignment = 1;
        lbl.fontSize = fontSize;
        // The background keeps bgColor in alert mode; only the text colour changes.
        lbl.color = alertMode ? alertColor : textColor;
        lbl.Height = Height;
        lbl.render(display);
    }

    @Override
    public void handleInput(Input input) {}
}
