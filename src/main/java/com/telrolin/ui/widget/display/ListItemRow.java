/*
 * Draws one clickable row: a bold title, an optional smaller subtitle below it, and an
 * accent-bordered panel behind both when selected. A press inside the row runs onClick.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Linha de lista com título e subtítulo; destacada quando selecionada, clicável.
 */
public class ListItemRow implements Widget {

    public int Left, Top, Width, Height = 44;
    public String title = "";
    public String subtitle = "";
    public int padding = 10;
    public boolean selected = false;
    public int[] titleColor = Theme.TEXT_PRIMARY;
    public int[] subtitleColor = Theme.TEXT_MUTED;
    public Runnable onClick;

    @Override
    public void handleInput(Input in) {
        int mx = in.getMouseX(), my = in.getMouseY();
        // The bounds include all four edges. With no onClick set, the press is left unconsumed.
        if (in.isMousePressed() && onClick != null
                && mx >= Left && mx <= Left + Width && my >= Top && my <= Top + Height) {
            onClick.run();
            in.clearBuffer();
        }
    }

    @Override
    public void render(Display d) {
        if (selected) {
            Panel hl = new Panel(Left + 2, Top + 2, Width - 4, Height - 4);
            // The fill is a dark shade of the accent: the red and green channels are divided by 4
            // and the blue channel by 3.
            hl.color = new int[]{Theme.ACCENT[0] / 4, Theme.ACCENT[1] / 4, Theme.ACCENT[2] / 3};
            hl.radius = 8;
            hl.bordered = true;
            hl.lineColor = Theme.ACCENT;
            hl.render(d);
        }
        // A null or empty subtitle counts as none. The title then takes the full row height.
        boolean hasSub = subtitle != null && !subtitle.isEmpty();
        // With a subtitle and Height 44, the title starts at Top + 19 and the subtitle at Top +
        // 34.
        Label t = new Label(Left + padding, hasSub ? Top + Height / 2 - 3 : Top, Width - padding * 2, title);
        if (!hasSub) t.Height = Height;
        t.fontStyle = 1;
        t.fontSize = 12;
        // While the row is selected, titleColor is overridden.
        t.color = selected ? Theme.TEXT_PRIMARY : titleColor;
        t.render(d);
        if (hasSub) {
            Label s = new Label(Left + padding, Top + Height / 2 + 12, Width - padding * 2, subtitle);
            s.fontSize = 10;
            s.color = subtitleColor;
            s.render(d);
        }
    }
}
