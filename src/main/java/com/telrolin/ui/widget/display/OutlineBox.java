package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.core.Widget;

/**
 * Contorno arredondado (só a borda), p.ex. a borda do compositor de IA.
 */
public class OutlineBox implements Widget {

    public int x, y, w, h, arc;
    public int[] color = {255, 255, 255};
    public int alpha = 255;

    public OutlineBox(int x, int y, int w, int h, int arc) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.arc = arc;
    }

    @Override
    public void render(Display d) {
        // Only the outline is stroked. color needs at least three entries, and opacity comes from
        // alpha, not from a fourth entry.
        d.setColor(color[0], color[1], color[2], alpha);
        d.drawRoundRect(x, y, w, h, arc);
    }
}
