/*
 * Centers an optional vector icon, a bold title and a muted subtitle as one vertical stack inside
 * the Left/Top/Width/Height box. Each present part advances a running y cursor, and empty or null
 * parts are skipped without leaving a gap.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * Empty state placeholder shown when a screen has no content to display.
 * Renders a centered icon, title, and subtitle text.
 *
 * Usage:
 *   new EmptyState(Left, Top, Width, Height, "search", "No items found",
 *       "Try adding something to get started.").render(d);
 */
public class EmptyState implements Widget {

    public int   Left, Top, Width, Height;
    public String iconName = null;
    public int   iconSize  = 36;
    public String title    = "";
    public String subtitle = "";

    public int[] titleColor    = Theme.TEXT_PRIMARY;
    public int[] subtitleColor = Theme.TEXT_MUTED;
    public int[] iconColor     = Theme.TEXT_MUTED;

    public EmptyState(int x, int y, int w, int h, String iconName, String title, String subtitle) {
        this.Left   = x; this.Top   = y;
        this.Width  = w; this.Height = h;
        this.iconName = iconName;
        this.title  = title;
        this.subtitle = subtitle;
    }

    /**
     * Without an icon name the icon block is skipped, and the stack starts only 14 pixels above
     * the vertical center.
     */
    public EmptyState(int x, int y, int w, int h, String title, String subtitle) {
        this(x, y, w, h, null, title, subtitle);
    }

    @Override
    public void render(Display d) {
        int centerX = Left + Width / 2;
        int centerY = Top + Height / 2;

        // Raises the stack's start so it sits around the center: with Top 0, Height 200 and
        // iconSize 36, centerY is 100 and curY starts at 58. The icon then spans 58 to 94, the
        // title lands at 106 and the subtitle at 128.
        int curY = centerY - (iconName != null ? iconSize / 2 + 24 : 14);

        // Icon
        if (iconName != null && !iconName.isEmpty()) {
            d.drawVectorIcon(iconName,
                centerX - iconSize / 2, curY,
                iconSize, iconColor[0], iconColor[1], iconColor[2]);
            // Moves the cursor past the icon plus a 12-pixel gap.
            curY += iconSize + 12;
        }

        // Title
        if (title != null && !title.isEmpty()) {
            Label titleLbl = new Label(Left, curY, Width, title);
            titleLbl.fontName  = "SansSerif";
            titleLbl.fontStyle = 1;
            titleLbl.fontSize  = 18;
            titleLbl.color     = titleColor;
            titleLbl.TextAlignment = 1;
            titleLbl.render(d);
            // A 22-pixel step fits the 18-point title before the subtitle.
            curY += 22;
        }

        // Subtitle
        if (subtitle != null && !subtitle.isEmpty()) {
            Label subLbl = new Label(Left, curY, Width, subtitle);
            subLbl.fontName  = "SansSerif";
            subLbl.fontStyle = 0;
            subLbl.fontSize  = 13;
            subLbl.color     = subtitleColor;
            subLbl.TextAlignment = 1;
            subLbl.render(d);
        }
    }
}
