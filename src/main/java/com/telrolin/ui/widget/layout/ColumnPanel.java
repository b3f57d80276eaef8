/*
 * Paints three equal-width columns in the theme surface color with a vertical divider between each
 * pair, leaving a small gap on both sides of each divider.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

public class ColumnPanel implements Widget {
    public int x, y, w, h;

    public ColumnPanel(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    @Override
    public void render(Display display) {
        // For w = 300, colW is 100: the fills span x..x+98, x+102..x+198 and x+202..x+300, with
        // dividers at x+100 and x+200; any remainder of w/3 is left unpainted.
        int colW = w / 3;
        display.setColor(Theme.BG_SURFACE[0], Theme.BG_SURFACE[1], Theme.BG_SURFACE[2]);
        display.fillRect(x, y, colW - 2, h);
        display.fillRect(x + colW + 2, y, colW - 4, h);
        display.fillRect(x + (colW * 2) + 2, y, colW - 2, h);
        // Column dividers
        Divider.vertical(x + colW, y, h).render(display);
        Divider.vertical(x + colW * 2, y, h).render(display);
    }
}
