/*
 * Draws a vertical list of text rows stacked itemHeight apart from (x, y) and maps pointer
 * positions to row indexes. The list keeps no hover or selection state. The caller finds a row
 * with indexAt or getClickedIndex and passes the row to highlight into render; the plain render
 * highlights none.
 */
package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.util.ArrayList;
import java.util.List;

/**
 * 简洁菜单列表。使用方式:
 * MenuList menu = new MenuList(x, y, w);
 * menu.addItem("Home");
 * menu.addItem("Settings");
 */
public class MenuList implements Widget {
    public int x, y, w;
    public int itemHeight = 36;
    public int arc = 8;
    public int[] bgColor = Theme.BG_GLASS;
    public int[] hoverColor = Theme.ACCENT;
    public int[] textColor = Theme.TEXT_PRIMARY;
    public int[] mutedColor = Theme.TEXT_MUTED;

    private final List<String> items = new ArrayList<>();

    public MenuList(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    public MenuList addItem(String label) {
        items.add(label);
        return this;
    }

    public int getItemCount() { return items.size(); }

    public int totalHeight() { return items.size() * itemHeight; }

    /**
     * The horizontal bounds include both edges, while each row owns its top pixel but not its
     * bottom one. With y at 100 and a height of 36, a pointer at 150 falls in row 1, which covers
     * 136 to 171.
     */
    public int indexAt(int mx, int my) {
        if (mx < x || mx > x + w) return -1;
        for (int i = 0; i < items.size(); i++) {
            int iy = y + i * itemHeight;
            if (my >= iy && my < iy + itemHeight) return i;
        }
        return -1;
    }

    /** Returns clicked index or -1 */
    public int getClickedIndex(int mx, int my, boolean justPressed) {
        // A row counts as clicked only on the frame the button went down.
        return justPressed ? indexAt(mx, my) : -1;
    }

    /** Render menu. Highlighted item index, or -1 for none. */
    public void render(Display d, int hoveredIndex) {
        for (int i = 0; i < items.size(); i++) {
            int iy = y + i * itemHeight;
            boolean hov = (i == hoveredIndex);
            if (hov) {
                // The highlight is inset 2 pixels above and below so it does not touch the
                // neighbouring rows.
                Panel hovBg = new Panel(x, iy + 2, w, itemHeight - 4);
                hovBg.color = hoverColor;
                hovBg.alpha = 180;
                hovBg.radius = arc;
                hovBg.bordered = false;
                hovBg.render(d);
            }
            // The hovered row uses the theme's primary text colour whatever textColor holds.
            int[] tColor = hov ? Theme.TEXT_PRIMARY : textColor;
            // Text starts 14 pixels in and sits 5 pixels below the row's middle.
            Label lbl = new Label(x + 14, iy + itemHeight / 2 + 5, w, items.get(i));
            lbl.fontName = "SansSerif";
            lbl.fontStyle = java.awt.Font.PLAIN;
            lbl.fontSize = 14;
            lbl.color = tColor;
            lbl.render(d);
        }
    }

    @Override
    public void render(Display d) {
        render(d, -1);
    }
}
