/*
 * Draws a circular button with an optional offset drop shadow, a fill that lightens on hover, and
 * a centred icon drawn either as text or as a named vector icon. Hit testing is a plain distance
 * check from the centre, so callers work out hover themselves and pass it to render.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.CircleWidget;
import com.telrolin.ui.widget.display.Label;

import java.awt.Font;

public class RoundButton implements Widget {
    public int cx, cy, radius;
    public int[] bgColor = Theme.ACCENT;       // Aurora accent
    public int[] iconColor = Theme.TEXT_PRIMARY;
    public int[] shadowColor = new int[]{ 0, 0, 0 };    // preto suave
    public String icon;
    public String glyphText;   // Texto unicode ([☰] [↓] [?] etc.)
    public int shadowAlpha = 60;
    public boolean dropShadow = true;
    public int iconSize = 20;

    public RoundButton(int cx, int cy, int radius, String icon) {
        this.cx = cx; this.cy = cy; this.radius = radius; this.icon = icon;
    }

    public boolean contains(int mx, int my) {
        // The hit area reaches 4 pixels past the drawn radius, so with radius 20 a point 24 pixels
        // from the centre still counts.
        return Math.hypot(mx - cx, my - cy) <= radius + 4;
    }

    public void render(Display d, boolean hovered) {
        // Hover adds 20 to each channel, capped at 255, so 240 becomes 255 rather than 260.
        int r = hovered ? Math.min(255, bgColor[0]+20) : bgColor[0];
        int g = hovered ? Math.min(255, bgColor[1]+20) : bgColor[1];
        int b = hovered ? Math.min(255, bgColor[2]+20) : bgColor[2];

        if (dropShadow) {
            // The shadow is the same circle shifted 2 right and 3 down. It is drawn first so the
            // face covers most of it.
            CircleWidget shadow = new CircleWidget(cx + 2, cy + 3, radius, shadowColor);
            shadow.alpha = shadowAlpha;
            shadow.render(d);
        }
        CircleWidget bg = new CircleWidget(cx, cy, radius, new int[]{ r, g, b });
        bg.render(d);
        if (icon != null && !icon.isEmpty()) {
            // Icon strings of one or two chars are drawn as text glyphs. The exception is "pc",
            // which goes to drawVectorIcon like longer names.
            boolean isEmoji = icon.length() <= 2 && !icon.equals("pc");
            if (isEmoji) {
                // The glyph size is iconSize minus 4, but never below 10. The font is set before
                // measuring so the width matches what the label draws, which centres it on cx.
                int gSize = Math.max(10, iconSize - 4);
                d.setFont("SansSerif", Font.BOLD, gSize);
                int tw = d.getTextWidth(icon);
                Label gLbl = new Label(cx - tw / 2, cy + iconSize / 4, tw + 2, icon);
                gLbl.fontName = "SansSerif"; gLbl.fontStyle = Font.BOLD; gLbl.fontSize = gSize;
                gLbl.color = iconColor;
                gLbl.render(d);
            } else {
                d.drawVectorIcon(icon, cx - iconSize/2, cy - iconSize/2, iconSize, iconColor[0], iconColor[1], iconColor[2]);
            }
        } else if (glyphText != null && !glyphText.isEmpty()) {
            int gSize = Math.max(10, iconSize - 4);
            d.setFont("SansSerif", Font.BOLD, gSize);
            int tw = d.getTextWidth(glyphText);
            Label gLbl = new Label(cx - tw / 2, cy + iconSize / 4, tw + 2, glyphText);
            gLbl.fontName = "SansSerif"; gLbl.fontStyle = Font.BOLD; gLbl.fontSize = gSize;
            gLbl.color = iconColor;
            gLbl.render(d);
        }
    }

    @Override public void render(Display d) { render(d, false); }
}
