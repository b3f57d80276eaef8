package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Pill badge sized from its text. Nothing is cached, so the size is measured again on every
 * render.
 */
public class StatusBadge implements Widget {

    public int x, y;
    public String text;

    /** Cor do fundo (ex: Theme.GREEN) */
    public int[] bgColor = Theme.GREEN;

    /** Cor do texto (ex: BG_BASE ou TEXT_PRIMARY) */
    public int[] fgColor = Theme.TEXT_PRIMARY;

    /** Cor do ponto decorativo à esquerda do texto (null = sem ponto) */
    public int[] dotColor = null;

    public int padX     = 10;   // padding horizontal de cada lado
    public int padY     = 5;    // padding vertical de cada lado
    public int arc      = 11;   // raio de borda
    public int fontSize = 11;
    public int bgAlpha  = 255;  // 0-255, para versões semitransparentes

    public StatusBadge(int x, int y, String text) {
        this.x = x; this.y = y; this.text = text;
    }

    /** Construtor compacto: badge com dot decorativo e fundo semitransparente */
    public StatusBadge(int x, int y, String text, int[] dotColor) {
        this.x = x; this.y = y; this.text = text;
        this.dotColor = dotColor;
        this.bgColor  = Theme.BG_SURFACE;
        this.bgAlpha  = 160;
        this.fontSize = 12;
    }

    @Override
    public void render(Display d) {
        // Always measured in bold at fontSize. getWidth uses the same setting, so both report the
        // same width.
        d.setFont("SansSerif", 1, fontSize);
        int tw = d.getTextWidth(text);
        int dotSpace = (dotColor != null) ? 12 : 0;
        // With text 40 px wide, padX 10 and a dot: 40 + 20 + 12 = 72 wide. Height is 11 + 10 = 21.
        int bw = tw + padX * 2 + dotSpace;
        int bh = fontSize + padY * 2;

        // Fundo da badge via Panel
        Panel bg = new Panel(x, y, bw, bh);
        bg.color      = bgColor;
        bg.alpha      = bgAlpha;
        // 21 / 2 = 10 with integer division, which rounds both ends fully.
        bg.radius     = bh / 2; // pílula total
        bg.bordered   = false;
        bg.render(d);

        // Ponto decorativo à esquerda do texto
        if (dotColor != null) {
            // The dot has radius 4 and is centred 4 px into the 12-px dot space, vertically
            // centred in the badge.
            CircleWidget dot = new CircleWidget(x + padX + 4, y + bh / 2, 4, dotColor);
            dot.render(d);
        }

        // Texto via Label
        Label lbl = new Label(x + padX + dotSpace, y + bh / 2 + fontSize / 3, tw + 2, text);
        lbl.fontName      = "SansSerif";
        lbl.fontStyle     = (dotColor != null) ? 0 : 1;
        lbl.fontSize      = fontSize;
        lbl.color         = fgColor;
        lbl.render(d);
    }

    /** Largura calculada sem desenhar */
    public int getWidth(Display d) {
        d.setFont("SansSerif", 1, fontSize);
        int dotSpace = (dotColor != null) ? 12 : 0;
        return d.getTextWidth(text) + padX * 2 + dotSpace;
    }
}
