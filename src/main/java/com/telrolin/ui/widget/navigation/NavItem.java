/*
 * A single navigation row that runs onClick when pressed inside it and draws itself with a
 * selected, hovered or plain look. The widget holds no selection or hover state; the caller
 * decides both flags and passes them to the three-argument render. The plain render always draws
 * the plain look.
 */
package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

/**
 * 导航菜单项
 */
public class NavItem implements Widget {
    public int x, y, w, h;
    public String icon;
    public String label;
    public Runnable onClick;

    public NavItem(int x, int y, int w, int h, String icon, String label) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.icon = icon;
        this.label = label;
    }

    public boolean contains(int mx, int my) {
        // Both edges are inclusive, so the hit area is one pixel wider and taller than w by h.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public void handleInput(Input in) {
        // The press is consumed with clearBuffer only when a handler exists; without onClick it is
        // left for other widgets.
        if (contains(in.getMouseX(), in.getMouseY()) && in.isMousePressed() && onClick != null) {
            onClick.run();
            in.clearBuffer();
        }
    }

    @Override
    public void render(Display d) {
        render(d, false, false);
    }

    public void render(Display d, boolean selected, boolean hovered) {
        if (selected) {
            Panel highlight = new Panel(x + 4, y + 2, w - 8, h - 4);
            // The accent is cut to a quarter on red and green but only to a third on blue: an
            // accent of 80, 120, 240 gives 20, 30, 80.
            highlight.color = new int[]{Theme.ACCENT[0]/4, Theme.ACCENT[1]/4, Theme.ACCENT[2]/3};
            highlight.radius = 8;
            highlight.bordered = false;
            highlight.render(d);

            // A 3-pixel accent strip on the left, inset 10 pixels from the top and bottom.
            Panel bar = new Panel(x + 4, y + 10, 3, h - 20);
            bar.color = Theme.ACCENT;
            bar.radius = 2;
            bar.bordered = false;
            bar.render(d);
        } else if (hovered) {
            Panel hover = new Panel(x + 4, y + 2, w - 8, h - 4);
            // Lifts the glass colour slightly, most on blue, with each channel passed through
            // Theme.clampColor.
            hover.color = new int[]{
                Theme.clampColor(Theme.BG_GLASS[0] + 8),
                Theme.clampColor(Theme.BG_GLASS[1] + 10),
                Theme.clampColor(Theme.BG_GLASS[2] + 16)
            };
            hover.radius = 8;
            hover.bordered = false;
            hover.render(d);
        }
        // Hover changes only the background; text and icon brighten only when the row is selected.
        int[] tColor = selected ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED;
        if (icon != null) {
            // Icon and label offsets are fixed pixel values and are not derived from h.
            d.drawVectorIcon(icon, x + 16, y + 12, 16, tColor[0], tColor[1], tColor[2]);
        }
        Label lbl = new Label(x + 40, y + 27, w, label);
        lbl.fontName = "SansSerif";
        lbl.fontStyle = java.awt.Font.PLAIN;
        lbl.fontSize = 12;
        lbl.color = tColor;
        lbl.render(d);
    }
}
