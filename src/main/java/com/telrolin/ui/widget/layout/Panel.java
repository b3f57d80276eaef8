/*
 * Draws a rounded, translucent rectangle with an optional multi-pixel border and optional
 * horizontal rule lines; the two-argument render raises the fill alpha while hovered, and the
 * plain render draws it unhovered.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

public class Panel implements Widget {

    public int x, y, w, h;
    public int radius = 14;
    public int[] color = Theme.BG_GLASS;
    public int alpha = 160;
    public int hoverAlpha = 230;

    public boolean bordered = true;
    public boolean filled = true;

    public int borderWidth = 1;
    public int lineSpacing = 0;
    public int[] lineColor = Theme.BORDER;
    public int lineAlpha = 80;

    public Panel(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean contains(int mx, int my) {
        // Both edges are inclusive, so the hit area covers w + 1 by h + 1 pixels.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    public void render(Display d, boolean hovered) {
        if (filled) {
            int a = hovered ? hoverAlpha : alpha;
            d.setColor(color[0], color[1], color[2], a);
            d.fillRoundRect(x, y, w, h, radius);
        }
        if (bordered) {
            d.setColor(lineColor[0], lineColor[1], lineColor[2], lineAlpha);
            // Each extra ring is inset one pixel per side: borderWidth 2 draws (x, y, w-1, h-1)
            // and then (x+1, y+1, w-3, h-3).
            for (int i = 0; i < borderWidth; i++) {
                d.drawRoundRect(x + i, y + i, w - (i*2) - 1, h - (i*2) - 1, radius);
            }
        }
        if (lineSpacing > 0) {
            d.setColor(lineColor[0], lineColor[1], lineColor[2], 40);
            // Rules start lineSpacing below the top and repeat until the bottom edge, inset 10
            // pixels on each side, at a fixed alpha of 40.
            for (int ly = y + lineSpacing; ly < y + h; ly += lineSpacing)
                d.drawLine(x + 10, ly, x + w - 10, ly);
        }
    }

    @Override
    public void render(Display d) { render(d, false); }
}
