/*
 * Paints an oval filling its bounding box, or a circle outline, in one colour with alpha.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.core.Widget;

/**
 * Círculo simples (ou elipse com bounding box).
 */
public class CircleWidget implements Widget {

    public int x, y, w, h;
    public int[] color;
    public int alpha = 255;
    public boolean filled = true; // false = só borda

    public CircleWidget(int x, int y, int radius, int[] color) {
        // Centre and radius become a bounding box: centre (50, 50) with radius 10 gives x = 40, y
        // = 40, w = h = 20.
        this.x = x - radius; this.y = y - radius; this.w = radius * 2; this.h = radius * 2;
        this.color = color;
    }

    public CircleWidget(int x, int y, int w, int h, int[] color, boolean filled) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.color = color; this.filled = filled;
    }

    @Override
    public void render(Display d) {
        d.setColor(color[0], color[1], color[2], alpha);
        if (filled) {
            d.fillOval(x, y, w, h);
        } else {
            // The outline takes the shorter side as its diameter, centred in the box, so a
            // non-square box gets a circle outline rather than an oval.
            d.drawCircle(x + w / 2, y + h / 2, Math.min(w, h) / 2);
        }
    }
}
