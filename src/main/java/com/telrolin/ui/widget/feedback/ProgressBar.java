package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;

/**
 * ProgressBar — barra de progresso horizontal com percentual em texto.
 *
 * <p>Dimensões padrão:
 * <ul>
 *   <li><b>Altura:</b> 14 px com texto de percentual no centro</li>
 * </ul>
 */
public class ProgressBar implements Widget {

    /**
     * Only h gets the default of 14. x, y and w come from the constructor.
     */
    public int x, y, w, h = 14;
    /** Valor atual do progresso (0–100). */
    public int progress = 0;
    /** Exibe o texto de percentual no centro. */
    public boolean showText = true;
    public int[] colorBg     = Theme.BG_SURFACE;
    public int[] colorBorder = Theme.BORDER;
    public int[] colorFill   = Theme.PRIMARY;
    public int[] colorText   = Theme.TEXT_PRIMARY;

    public ProgressBar(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    @Override
    public void render(Display d) {
        // Track de fundo (estrutural)
        Panel bg = new Panel(x, y, w, h);
        bg.color    = colorBg;
        bg.radius   = 6;
        bg.bordered = true;
        bg.lineColor = colorBorder;
        bg.render(d);

        // Preenchimento colorido (proporcional ao progresso)
        if (progress > 0) {
            // The fill is proportional and capped at w: w=200 at progress 37 gives 74, and
            // anything over 100 fills the whole track. Zero or negative progress draws no fill at
            // all.
            int fillW = Math.min(w, (int)(w * (progress / 100.0f)));
            Panel fill = new Panel(x, y, fillW, h);
            fill.color    = colorFill;
            fill.radius   = 6;
            fill.bordered = false;
            fill.render(d);
        }

        // Texto de percentual centralizado
        if (showText) {
            String text = progress + "%";
            // Style 0 is plain, matching the label, so the measured width centres the text. The
            // raw value is shown even outside 0–100.
            d.setFont("SansSerif", 0, 10);
            int tw = d.getTextWidth(text);
            Label lbl = new Label(x + (w - tw) / 2, y + h - 3, tw + 2, text);
            lbl.fontName  = "SansSerif";
            lbl.fontStyle = Font.PLAIN;
            lbl.fontSize  = 10;
            lbl.color     = colorText;
            lbl.render(d);
        }
    }
}
