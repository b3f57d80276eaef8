/*
 * Supplies shared RGB colour triples, font sizes and padding, plus static helpers that paint a
 * translucent bordered glass card and a window header bar. The header bar has traffic-light dots
 * and a centred title. Each helper configures a fresh Panel, Divider, TrafficLights or Label and
 * renders it at once on the given Display. Colours are three-element int arrays shared by
 * reference, so writing into one changes it for every user.
 */
package com.telrolin.ui.theme;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.TrafficLights;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;

public class Theme {
    // Dark backgrounds
    public static final int[] BG_BASE = {18, 18, 22};
    public static final int[] BG_SURFACE = {28, 28, 34};
    public static final int[] BG_GLASS = {40, 40, 50};
    public static final int[] SURFACE_HOVER = {50, 50, 60};
    public static final int[] BG_ELEVATED = {45, 45, 55};

    // Layout metrics
    public static final int PADDING = 24;

    // Typography
    public static final int FONT_SIZE_SMALL = 12;
    public static final int FONT_SIZE_NORMAL = 14;
    public static final int FONT_SIZE_LARGE = 20;

    public static final int[] BORDER = {75, 75, 85};
    public static final int[] ACCENT = {64, 156, 255};
    public static final int[] ACCENT_DARK = {40, 110, 204};
    public static final int[] TEXT_PRIMARY = {245, 245, 250};
    public static final int[] TEXT_MUTED = {150, 150, 160};
    public static final int[] TEXT_SECONDARY = {190, 190, 200};
    public static final int[] AMBER = {255, 175, 40};
    public static final int[] GREEN = {50, 215, 75};
    public static final int[] RED = {255, 80, 80};
    public static final int[] DANGER = {255, 80, 80};

    // Functional aliases
    public static final int[] PRIMARY = ACCENT;
    /**
     * These aliases point at the same array objects as ACCENT and TEXT_PRIMARY, not at copies.
     */
    public static final int[] TEXT_INVERSE = TEXT_PRIMARY;

    // --------------- Unified glass-card renderer ---------------
    public static void drawGlassPanel(Display display, int x, int y, int w, int h, int radius) {
        // Uses a fixed alpha of 180 when the caller gives none.
        drawGlassPanel(display, x, y, w, h, radius, 180);
    }

    public static void drawGlassPanel(Display display, int x, int y, int w, int h, int radius, int alpha) {
        Panel p = new Panel(x, y, w, h);
        p.radius = radius;
        p.color = BG_GLASS;
        p.alpha = alpha;
        p.bordered = true;
        p.lineColor = BORDER;
        p.render(display);
    }

    // --------------- Traffic-light dots + centered title ---------------
    public static void drawWindowHeader(Display d, String title, boolean dirty) {
        // Passing -1 tells the full overload to centre the title on the whole display width.
        drawWindowHeader(d, title, dirty, -1);
    }

    public static void drawWindowHeader(Display d, String title, boolean dirty, int customCenterX) {
        int W = d.getWidth();

        // Sub-header bar (32 px tall, starting at Y=22)
        Panel headerPanel = new Panel(0, 22, W, 32);
        headerPanel.radius = 0;
        headerPanel.color = BG_GLASS;
        headerPanel.alpha = 220;
        headerPanel.bordered = false;
        headerPanel.render(d);

        // Row 53 is the last row of the 32 px bar that starts at 22, so the divider marks its
        // bottom edge.
        Divider divider = Divider.horizontal(0, 53, W);
        divider.color = BORDER;
        divider.alpha = 80;
        divider.render(d);

        // Traffic-light dots
        new TrafficLights(18, 38).render(d);

        // Title centered on the window, or on customCenterX if one is given
        String displayTitle = (dirty ? "● " : "") + title;
        // The font must be set before measuring, with the same name, style and size the Label gets
        // below, or the centring would use the wrong width.
        d.setFont("SansSerif", 1, 14);
        int tw = d.getTextWidth(displayTitle);
        // With W=800 and tw=100 the title starts at 350; with customCenterX=200 it starts at 150.
        // Text wider than W gives a negative start.
        int printX = customCenterX == -1 ? (W - tw) / 2 : customCenterX - (tw / 2);
        Label titleLbl = new Label(printX, 42, 0, displayTitle);
        titleLbl.fontName = "SansSerif";
        titleLbl.fontStyle = 1;
        titleLbl.fontSize = 14;
        titleLbl.color = TEXT_PRIMARY;
        titleLbl.render(d);
    }

    /**
     * Limits a channel to 0..255, e.g. -5 becomes 0, 300 becomes 255 and 128 stays 128.
     */
    public static int clampColor(int val) {
        return Math.max(0, Math.min(255, val));
    }
}
