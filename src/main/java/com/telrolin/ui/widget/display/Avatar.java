/*
 * Draws an initial-letter badge on a filled circle or rounded rectangle. It also maps any string
 * to one of seven fixed colours, so the same text always gets the same colour.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Círculo ou quadrado arredondado com letra inicial — avatar de aplicativo ou usuário.
 */
public class Avatar implements Widget {

    public int x, y, w, h;
    public String letter = "?";
    public int[] bgColor = Theme.ACCENT;
    public int[] fgColor = Theme.TEXT_PRIMARY;
    public boolean circular = false; // ou quadrado arredondado
    public int arc = 6;
    public int fontSize = 12;

    public Avatar(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean contains(int mx, int my) {
        // Inclusive on all four edges, so a point exactly at x + w or y + h counts as inside.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public void render(Display d) {
        if (circular) {
            // The radius comes from the shorter side, so a 40 by 30 box gets radius 15 centred in
            // the box.
            CircleWidget circle = new CircleWidget(x + w / 2, y + h / 2,
                    Math.min(w, h) / 2, bgColor);
            circle.render(d);
        } else {
            Panel p = new Panel(x, y, w, h);
            p.color = bgColor; p.radius = arc; p.bordered = false;
            p.render(d);
        }
        // Letter
        d.setFont("SansSerif", 1, fontSize);
        int tw = d.getTextWidth(letter);
        // Centred horizontally from the measured width. Vertically it sits at h/2 + fontSize/3, so
        // h 40 and size 12 give y + 24.
        Label lbl = new Label(x + (w - tw) / 2, y + h / 2 + fontSize / 3, tw + 2, letter);
        lbl.fontName = "SansSerif"; lbl.fontStyle = 1;
        lbl.fontSize = fontSize; lbl.color = fgColor;
        lbl.render(d);
    }

    /** Gera cor determinística baseada em string */
    public static int[] colorFromString(String s) {
        int h = s.hashCode();
        int[][] palette = {
            {10,132,255}, {48,209,88}, {255,159,10}, {180,50,255},
            {255,69,58}, {90,200,250}, {255,214,10}
        };
        // hashCode can be negative and the remainder keeps its sign (-6 to 6), so Math.abs maps it
        // to 0 to 6. Taking the remainder first also avoids abs of Integer.MIN_VALUE. A null s
        // throws NullPointerException.
        return palette[Math.abs(h % palette.length)];
    }
}
