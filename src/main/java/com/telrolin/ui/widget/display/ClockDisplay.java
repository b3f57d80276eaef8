package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * Clock display: large time string + optional date subtitle, both horizontally
 * centered at cx.
 */
public class ClockDisplay implements Widget {

    public int cx, y;

    public String text = "";
    public String subText = "";

    public int[] color = Theme.TEXT_PRIMARY;
    public int[] subColor = Theme.TEXT_MUTED;

    public String fontName = "SansSerif";
    public int fontSize = 48;
    public int subSize = 13;
    public int fontStyle = 1;
    public int subStyle = 0;

    public int gap = 6;   // extra vertical offset of the subtext below y

    public ClockDisplay(int cx, int y) {
        this.cx = cx;
        this.y = y;
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void render(Display d) {
        // Main clock text
        if (text != null && !text.isEmpty()) {
            Label mainLbl = new Label(cx - 4999, y, 9999, text);
            mainLbl.fontName = fontName;
            mainLbl.fontStyle = fontStyle;
            mainLbl.fontSize = fontSize;
            mainLbl.color = color;
            mainLbl.centered = true;

            // Measure the real text width, then rebuild the label at the exact left edge
            d.setFont(fontName, fontStyle, fontSize);
            // Measuring with the same font, style and size the label will draw with keeps the
            // centring exact; the width depends on the font set just above.
            int tw = d.getTextWidth(text);
            // The left edge is cx minus half the width. For example, cx 200 and tw 120 put the
            // left edge at 140. The extra 2 px gives slack past the measured width.
            mainLbl = new Label(cx - tw / 2, y, tw + 2, text);
            mainLbl.fontName = fontName;
            mainLbl.fontStyle = fontStyle;
            mainLbl.fontSize = fontSize;
            mainLbl.color = color;
            mainLbl.render(d);
        }

        // Sub-text (date)
        if (subText != null && !subText.isEmpty()) {
            // The font is reset before measuring, because the main text may have left a different
            // style and size set.
            d.setFont(fontName, subStyle, subSize);
            int sw = d.getTextWidth(subText);
            // The offset from y uses gap and subSize only. For example, y 100 puts the label at
            // 119. Changing fontSize does not move the subtext.
            Label subLbl = new Label(cx - sw / 2, y + gap + subSize, sw + 2, subText);
            subLbl.fontName = fontName;
            subLbl.fontStyle = subStyle;
            subLbl.fontSize = subSize;
            subLbl.color = subColor;
            subLbl.render(d);
        }
    }
}
