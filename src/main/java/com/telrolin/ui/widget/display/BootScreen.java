/*
 * Paints a full-screen loading view: a vertical gradient, a centred logo, a progress bar, an
 * optional stage message and a footer line. Every render builds a fresh AbsoluteArrangement from
 * the current fields and the display size, so changing Progress or Stage between frames is enough
 * to update the view.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;
import com.telrolin.ui.widget.layout.Panel;

public class BootScreen implements Widget {
    public int Progress = 0;
    public String Stage = "";
    public String AuthorLine = "Feito com  pela equipe Lumen Dev";
    public boolean Visible = true;

    @Override
    public void render(Display d) {
        if (!Visible) return;
        // Size is read from the display on each render, so the layout follows a resize.
        int W = d.getWidth();
        int H = d.getHeight();

        AbsoluteArrangement root = new AbsoluteArrangement(0, 0, W, H);

        Backdrop bg = new Backdrop(0, 0, W, H,
            new int[]{20, 15, 45}, new int[]{10, 80, 150}, true);
        root.addComponent(bg, W, H);

        int logoSize = 64;
        // The logo is centred horizontally and raised 20 pixels above the vertical centre. The bar
        // sits 50 below the centre.
        VectorIconWidget logo = new VectorIconWidget(W / 2 - logoSize / 2, H / 2 - logoSize / 2 - 20,
            logoSize, "logo", Theme.TEXT_PRIMARY);
        root.addComponent(logo, logoSize, logoSize);

        int barW = 160, barH = 3;
        int barX = W / 2 - barW / 2;
        int barY = H / 2 + 50;

        Panel barBg = new Panel(barX, barY, barW, barH);
        barBg.color = new int[]{50, 50, 50}; barBg.bordered = false; barBg.radius = 2; 
        root.addComponent(barBg, barW, barH);

        // Progress is clamped to 0 to 100 before scaling to the 160-pixel bar. 37 gives 59.2,
        // truncated to 59, and 150 gives 160. A negative value gives 0, and the fill panel is then
        // skipped.
        int fillW = (int)(barW * (Math.max(0, Math.min(100, Progress)) / 100.0)); 
        if (fillW > 0) {
            Panel fill = new Panel(barX, barY, fillW, barH);
            fill.color = Theme.TEXT_PRIMARY; fill.radius = 2; fill.bordered = false;
            root.addComponent(fill, fillW, barH);
        }

        // A null or empty Stage adds no label.
        if (Stage != null && !Stage.isEmpty()) {
            Label stage = new Label(0, barY + 12, W, Stage);
            stage.Height = 16; stage.fontName = "SansSerif"; stage.fontStyle = 0;
            stage.fontSize = 11; stage.color = new int[]{150, 150, 160}; stage.TextAlignment = 1;
            root.addComponent(stage, W, 16);
        }

        Label author = new Label(0, H - 30, W, AuthorLine);
        author.fontName = "SansSerif"; author.fontStyle = 0;
        author.fontSize = 12; author.color = new int[]{100, 100, 100}; author.TextAlignment = 1;
        root.addComponent(author, W, 30);

        root.render(d);
    }
}
