/*
 * Draws a pill-shaped tooltip centred horizontally over an anchor point, with its bottom edge at
 * the anchor and its width taken from the measured label. Only the four-argument render draws
 * anything; the Widget render is empty.
 */
package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

// ─── Dock Label (tooltip above an anchor point) ────────────────────────────

public class DockLabel implements Widget {
    public int[] bgColor = Theme.BG_GLASS;
    public int[] textColor = Theme.TEXT_PRIMARY;
    public int bgAlpha = 220;

    @Override public void render(Display d) {}

    public void render(Display d, int anchorX, int anchorY, String label) {
        d.setFont("SansSerif", 0, 12);
        int tw = d.getTextWidth(label);
        // Adds 12px on each side; e.g. text 60 wide gives a box 84 wide whose x is the anchor
        // minus 42.
        int w = tw + 24;
        int h = 28;
        int x = anchorX - w / 2;
        int y = anchorY - h;

        Panel bg = new Panel(x, y, w, h);
        bg.color = new int[]{25, 25, 30};
        bg.alpha = 180;
        bg.radius = 14;
        bg.bordered = true;
        bg.lineColor = new int[]{255, 255, 255};
        bg.lineAlpha = 50;
        bg.render(d);

        int textX = x + (w - tw) / 2;
        // The text baseline sits 5px below the vertical middle of the 28px box.
        int textY = y + h / 2 + 5;
        // The font is set again after the panel renders, so the text does not depend on whatever
        // font state the panel leaves behind.
        d.setFont("SansSerif", 0, 12);
        d.setColor(255, 255, 255, 255);
        d.print(label, textX, textY);
    }
}
