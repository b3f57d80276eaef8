/*
 * Draws previous and next chevrons at either end of a row, with a centred "current / total" label,
 * and offers matching hit tests for the chevrons. page is 0-based and shown 1-based. Each chevron
 * is drawn and clickable only when a move in that direction exists. The widget never changes page
 * itself, so the caller checks prevContains or nextContains and updates it.
 */
package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;

/**
 * 分页器。使用方式:
 * Pagination p = new Pagination(x, y, w);
 * p.page = 2; p.pageCount = 5; p.render(d);
 */
public class Pagination implements Widget {
    public int x, y, w, h;
    public int page = 0;       // current page (0-based)
    public int pageCount = 1;
    public int[] arrowColor = Theme.TEXT_PRIMARY;
    public int[] textColor = Theme.TEXT_MUTED;

    public Pagination(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = 30;
    }

    /**
     * Chevrons sit in square boxes inset 4 pixels from the top and bottom: 22 pixels at the
     * default height of 30.
     */
    private int arrowSize() { return h - 8; }

    public boolean prevContains(int mx, int my) {
        int size = arrowSize();
        // Returns false on the first page, so a click where the hidden arrow would be does
        // nothing.
        return page > 0 && mx >= x && mx <= x + size && my >= y + 4 && my <= y + 4 + size;
    }

    public boolean nextContains(int mx, int my) {
        int size = arrowSize();
        // The next box is right-aligned within w.
        int ax = x + w - size;
        return page < pageCount - 1 && mx >= ax && mx <= ax + size && my >= y + 4 && my <= y + 4 + size;
    }

    @Override
    public void render(Display d) {
        int size = arrowSize();
        // Prev arrow
        if (page > 0) {
            d.setColor(arrowColor[0], arrowColor[1], arrowColor[2]);
            // Two lines meeting at the middle of the box's left edge form a left-pointing chevron.
            d.drawLine(x + size, y + 4, x, y + 4 + size / 2);
            d.drawLine(x, y + 4 + size / 2, x + size, y + 4 + size);
        }
        // Next arrow
        if (page < pageCount - 1) {
            int ax = x + w - size;
            d.setColor(arrowColor[0], arrowColor[1], arrowColor[2]);
            d.drawLine(ax, y + 4, ax + size, y + 4 + size / 2);
            d.drawLine(ax + size, y + 4 + size / 2, ax, y + 4 + size);
        }
        // Page text
        String label = (page + 1) + " / " + pageCount;
        // The font is set before measuring so that the width matches the label's font and the text
        // centres within w.
        d.setFont("SansSerif", java.awt.Font.PLAIN, 12);
        int tw = d.getTextWidth(label);
        Label lbl = new Label(x + (w - tw) / 2, y + h / 2 + 4, tw + 2, label);
        lbl.fontName = "SansSerif";
        lbl.fontStyle = java.awt.Font.PLAIN;
        lbl.fontSize = 12;
        lbl.color = textColor;
        lbl.render(d);
    }
}
