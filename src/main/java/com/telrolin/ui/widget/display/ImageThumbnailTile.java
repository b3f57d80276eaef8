/*
 * Draws a selectable image thumbnail in a fixed order: an optional hover glow, the image or a
 * surface-colored placeholder, a translucent white gloss over the top third, then a check badge or
 * a faint border. Selection is stored in the selected field while hover is passed per call, and
 * the one-argument render draws without hover.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

import java.awt.image.BufferedImage;

public class ImageThumbnailTile implements Widget {
    public int x, y, w, h;
    public int radius = 12;
    public BufferedImage thumbnail;
    public boolean selected = false;

    public ImageThumbnailTile(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public void render(Display d) {
        render(d, false);
    }

    public void render(Display d, boolean hovered) {
        if (hovered) {
            d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 90);
            // The glow reaches 3 pixels past each side with the radius grown by 3. It is painted
            // first so the thumbnail covers its interior, leaving only a ring visible.
            d.fillRoundRect(x - 3, y - 3, w + 6, h + 6, radius + 3);
        }

        if (thumbnail != null) {
            d.drawBufferedImage(thumbnail, x, y, w, h);
        } else {
            d.setColor(Theme.BG_SURFACE[0], Theme.BG_SURFACE[1], Theme.BG_SURFACE[2]);
            d.fillRoundRect(x, y, w, h, radius);
        }

        d.setColor(255, 255, 255, 30);
        // The gloss height uses integer division, so h=90 gives 30 and h=10 gives 3.
        d.fillRoundRect(x, y, w, h / 3, radius);

        if (selected) {
            int badgeR = 11;
            // The badge center sits 6 pixels in from the top-right corner; with x=0, w=100 the
            // center is (83, 17) and the circle spans 72..94 horizontally.
            int bx = x + w - badgeR - 6;
            int by = y + badgeR + 6;
            d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
            d.fillCircle(bx, by, badgeR);
            // White checkmark
            d.setColor(255, 255, 255);
            // The icon box is 2*11-8 = 14 pixels wide, placed at bx-7, by-7 so it is centered on
            // the badge.
            d.drawVectorIcon("check", bx - badgeR + 4, by - badgeR + 4, badgeR * 2 - 8, 255, 255, 255);
        } else {
            d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 90);
            d.drawRoundRect(x, y, w, h, radius);
        }
    }
}
