/*
 * Draws an opaque rounded rectangle over an optional translucent drop shadow, with an optional
 * border in the border color.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

public class ShadowPanel implements Widget {

    public int x, y, w, h;
    public int radius = 8;
    public int[] color = Theme.BG_SURFACE;
    public int[] borderColor = Theme.BORDER;
    public boolean bordered = true;

    public boolean dropShadow = true;
    public int[] shadowColor = {0, 0, 0};
    public int shadowAlpha = 80;
    public int shadowOffsetX = 2;
    public int shadowOffsetY = 6;

    public ShadowPanel(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean contains(int mx, int my) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public void render(Display d) {
        if (dropShadow) {
            d.setColor(shadowColor[0], shadowColor[1], shadowColor[2], shadowAlpha);
            // The shadow moves left by half of shadowOffsetX and down by half of shadowOffsetY,
            // grows by the full offsets and has a larger radius. The defaults 2 and 6 give (x-1,
            // y+3) with size w+2 by h+6, showing 1 pixel at each side and 9 below.
            d.fillRoundRect(x - shadowOffsetX/2, y + shadowOffsetY/2,
                            w + shadowOffsetX, h + shadowOffsetY, radius + 4);
        }
        d.setColor(color[0], color[1], color[2]);
        d.fillRoundRect(x, y, w, h, radius);
        if (bordered) {
            d.setColor(borderColor[0], borderColor[1], borderColor[2]);
            d.drawRoundRect(x, y, w, h, radius);
        }
    }
}
