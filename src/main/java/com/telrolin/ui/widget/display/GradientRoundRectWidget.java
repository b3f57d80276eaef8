/*
 * Holds public, mutable box, corner and color settings and passes them unchanged to the display's
 * gradient rounded-rectangle call on each render. Both color arrays need at least three entries,
 * read as red, green and blue.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.core.Widget;

/**
 * Retângulo arredondado com gradiente (vertical ou horizontal).
 */
public class GradientRoundRectWidget implements Widget {

    public int x, y, w, h, arc;
    public int[] startColor, endColor;
    public boolean vertical;

    public GradientRoundRectWidget(int x, int y, int w, int h, int arc, int[] startColor, int[] endColor, boolean vertical) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.arc = arc;
        this.startColor = startColor; this.endColor = endColor; this.vertical = vertical;
    }

    @Override
    public void render(Display d) {
        d.drawGradientRoundRect(x, y, w, h, arc,
                startColor[0], startColor[1], startColor[2],
                endColor[0], endColor[1], endColor[2], vertical);
    }
}
