/*
 * Draws a named icon in a size-by-size box at (x, y), either as a vector shape through the display
 * or, for very short names, as centred text in the icon colour.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

public class VectorIconWidget implements Widget {
    public int x, y, size;
    public String iconName;
    public int[] color = Theme.TEXT_PRIMARY;

    public VectorIconWidget(int x, int y, int size, String iconName) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.iconName = iconName;
    }

    public VectorIconWidget(int x, int y, int size, String iconName, int[] color) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.iconName = iconName;
        this.color = color;
    }

    @Override
    public void render(Display d) {
        if (iconName != null) {
            // Se o iconName tiver 1 ou 2 caracteres (exceto "pc"), é tratado como emoji
            // e renderizado como fonte ao invés de vetor
            boolean isEmoji = iconName.length() <= 2 && !iconName.isEmpty() && !iconName.equals("pc");
            if (isEmoji) {
                // The text uses three quarters of the box size and is centred horizontally: size
                // 16 gives a 12-pt font placed at x + 8 - width/2.
                int fSize = size * 3 / 4;
                d.setFont("SansSerif", java.awt.Font.PLAIN, fSize);
                int ew = d.getTextWidth(iconName);
                Label lfLbl = new Label(x + size / 2 - ew / 2, y + size * 3 / 4, ew + 2, iconName);
                lfLbl.fontName = "SansSerif";
                lfLbl.fontStyle = java.awt.Font.PLAIN;
                lfLbl.fontSize = fSize;
                lfLbl.color = color;
                lfLbl.render(d);
            } else {
                d.drawVectorIcon(iconName, x, y, size, color[0], color[1], color[2]);
            }
        }
    }
}
