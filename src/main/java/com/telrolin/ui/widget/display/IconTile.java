/*
 * Draws a fixed-layout launcher tile: an optional highlight plate, a 32-pixel icon or a colored
 * placeholder with a letter, and a centered caption underneath. The tile keeps no hover or
 * selection state. The caller hit-tests with contains and passes both flags into the
 * three-argument render. The one-argument render draws the plain, unhighlighted tile.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.image.BufferedImage;

public class IconTile implements Widget {
    public int x, y, w, h;
    public String label;
    public BufferedImage iconImage;
    public String placeholderLetter = "?";
    public int[] placeholderColor    = Theme.ACCENT;

    public IconTile(int x, int y, int w, int h, String label) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.label = label;
    }

    public boolean contains(int mx, int my) {
        // The bounds are half-open, so a point on the right or bottom edge is outside; with x=10
        // and w=80 only mx 10..89 hits, and adjacent tiles never both claim a shared edge.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public void render(Display d) {
        render(d, false, false);
    }

    /**
     * Selection takes priority, so when both flags are true only the accent plate is drawn.
     */
    public void render(Display d, boolean hovered, boolean selected) {
        // hover/selection highlight
        if (selected) {
            // The plate is inset 5 pixels on every side, giving a (w-10) by (h-10) highlight.
            Panel bg = new Panel(x + 5, y + 5, w - 10, h - 10);
            bg.color = Theme.ACCENT;
            bg.alpha = 60;
            bg.radius = 15;
            bg.bordered = true;
            bg.lineColor = Theme.ACCENT;
            bg.lineAlpha = 180;
            bg.render(d);
        } else if (hovered) {
            Panel bg = new Panel(x + 5, y + 5, w - 10, h - 10);
            bg.color = new int[]{255, 255, 255};
            bg.alpha = 40;
            bg.radius = 15;
            bg.bordered = false;
            bg.render(d);
        }

        // icon
        int iconSize = 32;
        // Integer division centers the icon, with w=80 giving iconX = x+24; an odd leftover is
        // dropped to the left.
        int iconX = x + (w - iconSize) / 2;
        int iconY = y + 15;
        if (iconImage != null) {
            d.drawBufferedImage(iconImage, iconX, iconY, iconSize, iconSize);
        } else {
            Panel iconBg = new Panel(iconX, iconY, iconSize, iconSize);
            iconBg.color = placeholderColor;
            iconBg.radius = 10;
            iconBg.bordered = false;
            iconBg.render(d);

            // The letter offset is fixed and does not depend on the letter's measured width.
            Label pLbl = new Label(iconX + 8, iconY + 23, 20, placeholderLetter);
            pLbl.color = new int[]{255, 255, 255};
            pLbl.render(d);
        }

        // label
        if (label != null) {
            int tw = d.getTextWidth(label);
            // The caption is centered from its measured width and sits 25 pixels above the bottom
            // edge; text wider than w starts left of the tile.
            Label lbl = new Label(x + (w - tw) / 2, y + h - 25, tw + 2, label);
            lbl.color = Theme.TEXT_PRIMARY;
            lbl.render(d);
        }
    }
}
