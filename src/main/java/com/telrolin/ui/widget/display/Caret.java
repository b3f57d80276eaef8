/*
 * Draws a solid insertion bar at x, y with height h, two pixels wide by default, in the accent
 * colour.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * Cursor de texto (Caret) — indicador de inserção.
 */
public class Caret implements Widget {

    public int x, y, w = 2, h;
    public int[] color = Theme.ACCENT;

    public Caret(int x, int y, int h) {
        this.x = x; this.y = y; this.h = h;
    }

    @Override
    public void render(Display d) {
        d.setColor(color[0], color[1], color[2]);
        d.fillRect(x, y, w, h);
    }
}
