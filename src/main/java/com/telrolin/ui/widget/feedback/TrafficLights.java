/*
 * Draws three circles in a row (red, amber, green) whose centers are gap apart, starting at (cx,
 * cy), and offers a hit test for each one. Glyphs are drawn on top only when showGlyphs is set and
 * the caller has passed true to setHovered. Nothing in this class changes the hover flag on its
 * own.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.CircleWidget;
import com.telrolin.ui.widget.display.Label;

import java.awt.Font;

/**
 * TrafficLights — os três botões de janela (Fechar / Minimizar / Maximizar).
 *
 * Raio padrão: 5px, espaçamento horizontal: 14px entre centros.
 */
public class TrafficLights implements Widget {

    public int cx, cy;
    public int radius = 5;
    public int gap    = 14;           // espaço entre centros

    /** Se true, exibe glifos × − + quando hovered. */
    public boolean showGlyphs = false;
    private boolean hovered = false;

    public TrafficLights(int cx, int cy) {
        this.cx = cx;
        this.cy = cy;
    }

    public boolean closeContains(int mx, int my) {
        // The hit area is a disc of radius + 4, so with the default radius of 5 any point within 9
        // px of the center counts.
        return Math.hypot(mx - cx, my - cy) <= radius + 4;
    }

    public boolean minimizeContains(int mx, int my) {
        // With the defaults, neighbouring hit discs of 9 px (centers 14 px apart) overlap, so a
        // point between two buttons passes both tests. Which button wins depends on the order in
        // which the caller checks them.
        return Math.hypot(mx - (cx + gap), my - cy) <= radius + 4;
    }

    public boolean maximizeContains(int mx, int my) {
        return Math.hypot(mx - (cx + gap * 2), my - cy) <= radius + 4;
    }

    /** Testa se o ponto está sobre qualquer um dos três botões. */
    public boolean containsAny(int mx, int my) {
        // The check stops at the first match, testing close, then minimize, then maximize.
        return closeContains(mx, my) || minimizeContains(mx, my) || maximizeContains(mx, my);
    }

    public void setHovered(boolean h) {
        // This flag only changes what render draws, and only when showGlyphs is true.
        this.hovered = h;
    }

    @Override
    public void render(Display d) {
        // Círculos estruturais (CircleWidget)
        CircleWidget cRed = new CircleWidget(cx, cy, radius, Theme.RED);
        // The circles are rendered before the glyph labels so that the glyphs paint over them.
        cRed.render(d);

        CircleWidget cAmb = new CircleWidget(cx + gap, cy, radius, Theme.AMBER);
        cAmb.render(d);

        CircleWidget cGrn = new CircleWidget(cx + gap * 2, cy, radius, Theme.GREEN);
        cGrn.render(d);

        // Glifos apenas quando hovered e showGlyphs=true
        if (showGlyphs && hovered) {
            int[] glyphColor = {0, 0, 0};
            int glyphAlpha = 200;
            int font = 7;

            // Each glyph sits 3 px left of and 3 px below its circle's center. It follows gap but
            // not radius, and its size stays fixed at 7.
            Label l1 = new Label(cx - 3, cy + 3, 10, "×");
            l1.fontName  = "SansSerif";
            l1.fontStyle = Font.BOLD;
            l1.fontSize  = font;
            l1.color     = glyphColor;
            l1.alpha     = glyphAlpha;
            l1.render(d);

            Label l2 = new Label(cx + gap - 3, cy + 3, 10, "−");
            l2.fontName  = "SansSerif";
            l2.fontStyle = Font.BOLD;
            l2.fontSize  = font;
            l2.color     = glyphColor;
            l2.alpha     = glyphAlpha;
            l2.render(d);

            Label l3 = new Label(cx + gap * 2 - 3, cy + 3, 10, "+");
            l3.fontName  = "SansSerif";
            l3.fontStyle = Font.BOLD;
            l3.fontSize  = font;
            l3.color     = glyphColor;
            l3.alpha     = glyphAlpha;
            l3.render(d);
        }
    }
}
