/*
 * Renders a single line or wrapped text. render picks the font and color, builds the lines, limits
 * them to what Height holds with an ellipsis, and works out the first baseline. It then fills the
 * optional background and prints each line, with an optional icon before the first. With WordWrap
 * and no Height, render writes the measured height into both Height and autoHeight, so a layout
 * can read the size and later renders keep measuring instead of clipping to the old height.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Rótulo de texto. Sem Height (0 ou -1), Top é a linha de base da primeira linha;
 * com Height, o texto fica centrado na caixa Top..Top+Height.
 * Os campos minúsculos (fontName, fontStyle, fontSize, color), quando definidos,
 * valem sobre FontTypeface, FontBold, FontSize e TextColor.
 */
public class Label implements Widget {

    public String Text = "";
    public int Left, Top, Width, Height;
    public int FontSize = 14;
    public boolean FontBold = false;
    public String FontTypeface = "SansSerif";
    public int[] TextColor = Theme.TEXT_PRIMARY;
    public int[] BackgroundColor = null;
    public int TextAlignment = 0; // 0 = esquerda, 1 = centro, 2 = direita
    public boolean WordWrap = false;

    public String fontName = null;
    public int fontStyle = 0;
    public int fontSize = 0;
    public int[] color = null;
    public int alpha = 255;
    public int bgAlpha = 255;
    public boolean centered = false;
    public boolean disableEllipsis = false;
    public String iconName = null;

    // Altura medida com WordWrap (o Label se dimensiona sozinho dentro das arrangements)
    private int autoHeight = -1;

    public Label() {}

    public Label(int x, int y, int w, String text) {
        this.Left = x; this.Top = y; this.Width = w; this.Text = text;
    }

    @Override
    public void render(Display d) {
        String text = Text == null ? "" : Text;
        boolean hasIcon = iconName != null && !iconName.isEmpty();
        int size = fontSize > 0 ? fontSize : FontSize;
        int[] c = color != null ? color : TextColor;
        // The bold flag is ORed into fontStyle as bit 1, so either source turns bold on.
        d.setFont(fontName != null ? fontName : FontTypeface, fontStyle | (FontBold ? 1 : 0), size);

        // With size 14 the icon is 18 pixels and takes 24 with its gap.
        int iconSize = size + 4, iconW = hasIcon ? iconSize + 6 : 0;
        // Without a Width, no line is wrapped or shortened.
        int avail = Width > 0 ? Width - iconW : Integer.MAX_VALUE;
        // Adds about a third of the font size as leading, so size 14 gives 19.
        int lineH = size + size / 3 + 1;
        boolean measuring = WordWrap && (Height <= 0 || Height == autoHeight);
        List<String> lines = WordWrap ? wrap(d, text, avail) : new ArrayList<>(List.of(text));
        // Height 40 with lineH 19 keeps 2 lines, and at least one line is always kept.
        int maxLines = Height > 0 && !measuring ? Math.max(1, Height / lineH) : lines.size();
        if (!disableEllipsis && lines.size() > maxLines) {
            lines = new ArrayList<>(lines.subList(0, maxLines));
            // Marks the cut. ellipsize then drops this suffix and trims the line until the text
            // plus "..." fits.
            lines.set(maxLines - 1, lines.get(maxLines - 1) + "...");
        }
        if (!disableEllipsis) {
            int last = lines.size() - 1;
            lines.set(last, ellipsize(d, lines.get(last), avail));
        }

        int n = lines.size();
        int baseline = Top;
        if (Height > 0) {
            // Overflowing multi-line text starts at the top; otherwise the block is centred. One
            // line of size 14 in Height 40 gives a baseline at Top + 20 + 4.
            baseline = n > 1 && n * lineH > Height ? Top + size : Top + (Height - (n - 1) * lineH) / 2 + size / 3;
        }
        if (measuring) Height = autoHeight = n * lineH;

        if (BackgroundColor != null) {
            // A baseline at Top means the text rises above it, so the box starts one font size
            // higher.
            int boxTop = baseline == Top ? Top - size : Top;
            d.setColor(BackgroundColor[0], BackgroundColor[1], BackgroundColor[2], bgAlpha);
            d.fillRect(Left, boxTop, Math.max(Width, 0), Height > 0 ? Height : n * lineH);
        }
        // The background is filled even when the text is empty.
        if (text.isEmpty() && !hasIcon) return;

        int align = centered ? 1 : TextAlignment;
        for (int i = 0; i < n; i++) {
            String line = lines.get(i);
            int lw = d.getTextWidth(line) + (i == 0 ? iconW : 0);
            int x = Left;
            // Centre and right alignment use the line width, plus the icon width on the first
            // line.
            if (Width > 0 && align == 1) x = Left + (Width - lw) / 2;
            else if (Width > 0 && align == 2) x = Left + Width - lw;
            int y = baseline + i * lineH;
            if (i == 0 && hasIcon) {
                // The icon is centred on y - size/3, roughly the vertical middle of the text.
                d.drawVectorIcon(iconName, x, y - size / 3 - iconSize / 2, iconSize, c[0], c[1], c[2]);
                x += iconW;
            }
            d.setColor(c[0], c[1], c[2], alpha);
            d.print(line, x, y);
        }
    }

    /** Quebra o texto em linhas que cabem em maxW (parágrafos por '\n'; palavra longa é cortada). */
    static List<String> wrap(Display d, String text, int maxW) {
        List<String> lines = new ArrayList<>();
        // Limit -1 keeps trailing empty paragraphs, so "a" followed by a newline gives two lines,
        // the second one empty.
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String test = line.length() == 0 ? word : line + " " + word;
                if (d.getTextWidth(test) <= maxW) { line = new StringBuilder(test); continue; }
                if (line.length() > 0) lines.add(line.toString());
                line = new StringBuilder(word);
                // A word wider than maxW is cut into the longest prefixes that fit. The cut never
                // goes below one character, so every piece makes progress and a single too-wide
                // character is kept whole.
                while (line.length() > 1 && d.getTextWidth(line.toString()) > maxW) {
                    int cut = line.length() - 1;
                    while (cut > 1 && d.getTextWidth(line.substring(0, cut)) > maxW) cut--;
                    lines.add(line.substring(0, cut));
                    line.delete(0, cut);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Corta o texto com "..." até caber em maxW. */
    static String ellipsize(Display d, String s, int maxW) {
        if (s.isEmpty() || d.getTextWidth(s) <= maxW) return s;
        String base = s.endsWith("...") ? s.substring(0, s.length() - 3) : s;
        while (!base.isEmpty() && d.getTextWidth(base + "...") > maxW) base = base.substring(0, base.length() - 1);
        return base + "...";
    }
}
