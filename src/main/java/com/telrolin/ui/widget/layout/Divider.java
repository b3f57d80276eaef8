/*
 * Draws one straight line between two points, using the first three components of color and a
 * separate alpha; the static factories build axis-aligned lines from a start point and a length.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

public class Divider implements Widget {
    public int x1, y1, x2, y2;
    public int[] color = Theme.BORDER;
    public int alpha = 100;

    public Divider(int x1, int y1, int x2, int y2) {
        this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
    }
    public static Divider horizontal(int x, int y, int w) { return new Divider(x, y, x+w, y); }
    /**
     * vertical(10, 20, 50) runs from (10,20) to (10,70).
     */
    public static Divider vertical(int x, int y, int h) { return new Divider(x, y, x, y+h); }

    @Override
    public void render(Display d) {
        d.setColor(color[0], color[1], color[2], alpha);
        d.drawLine(x1, y1, x2, y2);
    }
}
