/*
 * Draws one field row in absolute coordinates: an optional highlight background, the field name, a
 * colored type badge sized to its text, and, when the row is active, up, down and delete controls.
 * Nothing is cached, so every render builds fresh Panel and Label objects from the public fields.
 * The hit-test methods use the same offsets as the drawn control squares, so a caller can test
 * clicks against what render drew.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Linha de campo na sidebar do Schema Builder.
 * Composta por: Panel (fundo) + Label (nome) + Panel (badge tipo) + Panel/Label (setas / deletar).
 * As posições são coordenadas absolutas.
 */
public class SchemaFieldRow implements Widget {
    public int x, y, w, h;
    public String name;
    public String typeLabel;
    public int[] typeColor;
    public boolean active;
    public boolean hovered;
    public boolean showReorderUp;
    public boolean showReorderDown;

    public SchemaFieldRow(int x, int y, int w, int h, String name, String typeLabel, int[] typeColor) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.name = name; this.typeLabel = typeLabel; this.typeColor = typeColor;
    }

    /**
     * Uses half-open bounds, so a point at x + w or y + h is outside and two rows stacked with no
     * gap never both claim a point.
     */
    public boolean contains(int mx, int my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    /**
     * Control hit tests return false unless the row is active, as render does, and use closed
     * bounds over each 20 x 20 square, so they cover 21 px on each axis.
     */
    public boolean upHit(int mx, int my)   { return active && showReorderUp   && mx >= x + w - 80 && mx <= x + w - 60 && my >= y + 10 && my <= y + 30; }
    public boolean downHit(int mx, int my) { return active && showReorderDown && mx >= x + w - 55 && mx <= x + w - 35 && my >= y + 10 && my <= y + 30; }
    /**
     * Unlike the arrows, the delete square has no visibility flag and is live whenever the row is
     * active.
     */
    public boolean deleteHit(int mx, int my) { return active && mx >= x + w - 30 && mx <= x + w - 10 && my >= y + 10 && my <= y + 30; }

    @Override
    public void render(Display d) {
        // Fundo da linha
        if (active) {
            // Active wins over hovered: an active row gets an accent tint plus a 3 px left strip,
            // a hovered row gets a faint base-color tint, and any other row gets no background.
            Panel bg = new Panel(x, y, w, h);
            bg.color = Theme.ACCENT; bg.alpha = 38; bg.radius = 6; bg.bordered = false;
            bg.render(d);
            // Faixa esquerda
            Panel strip = new Panel(x, y, 3, h);
            strip.color = Theme.ACCENT; strip.alpha = 255; strip.radius = 2; strip.bordered = false;
            strip.render(d);
        } else if (hovered) {
            Panel bg = new Panel(x, y, w, h);
            bg.color = Theme.BG_BASE; bg.alpha = 80; bg.radius = 6; bg.bordered = false;
            bg.render(d);
        }

        // Nome do campo
        int[] fColor = active ? new int[]{255, 255, 255} : Theme.TEXT_PRIMARY;
        String fn = name != null ? name : "";
        // Names over 12 characters are cut to 10 plus an ellipsis, so a 13-character name becomes
        // 11 characters.
        if (fn.length() > 12) fn = fn.substring(0, 10) + "…";
        Label fnLbl = new Label(x + 8, y + 15, w - 100, fn);
        fnLbl.fontName = "SansSerif"; fnLbl.fontStyle = 1; fnLbl.fontSize = 12;
        fnLbl.color = fColor; fnLbl.render(d);

        // Badge do tipo
        d.setFont("SansSerif", 1, 9);
        // The font is set first so the measurement uses the badge font (style 1, size 9); the
        // extra 12 px becomes 6 px of padding on each side, since the panel starts at x + 8 and
        // the text at x + 14.
        int tbw = d.getTextWidth(typeLabel) + 12;
        Panel typeBg = new Panel(x + 8, y + 21, tbw, 15);
        typeBg.color = typeColor; typeBg.alpha = 170; typeBg.radius = 4; typeBg.bordered = false;
        typeBg.render(d);
        Label typeLbl = new Label(x + 14, y + 32, tbw, typeLabel);
        typeLbl.fontName = "SansSerif"; typeLbl.fontStyle = 1; typeLbl.fontSize = 9;
        typeLbl.color = new int[]{255, 255, 255}; typeLbl.render(d);

        // Controles de reordenar
        if (active) {
            if (showReorderUp) {
                Panel upBg = new Panel(x + w - 80, y + 10, 20, 20);
                upBg.color = new int[]{70, 70, 82}; upBg.alpha = 255; upBg.radius = 4; upBg.bordered = false;
                upBg.render(d);
                Label upLbl = new Label(x + w - 76, y + 25, 20, "↑");
                upLbl.fontName = "SansSerif"; upLbl.fontStyle = 1; upLbl.fontSize = 10;
                upLbl.color = new int[]{255, 255, 255}; upLbl.render(d);
            }
            if (showReorderDown) {
                Panel dnBg = new Panel(x + w - 55, y + 10, 20, 20);
                dnBg.color = new int[]{70, 70, 82}; dnBg.alpha = 255; dnBg.radius = 4; dnBg.bordered = false;
                dnBg.render(d);
                Label dnLbl = new Label(x + w - 51, y + 25, 20, "↓");
                dnLbl.fontName = "SansSerif"; dnLbl.fontStyle = 1; dnLbl.fontSize = 10;
                dnLbl.color = new int[]{255, 255, 255}; dnLbl.render(d);
            }
            // Deletar
            Panel delBg = new Panel(x + w - 30, y + 10, 20, 20);
            delBg.color = Theme.RED; delBg.alpha = 170; delBg.radius = 4; delBg.bordered = false;
            delBg.render(d);
            // The delete label carries no text; its glyph comes from the close icon.
            Label delLbl = new Label(x + w - 26, y + 25, 20, "");
            delLbl.iconName = "close";
            delLbl.fontName = "SansSerif"; delLbl.fontStyle = 1; delLbl.fontSize = 10;
            delLbl.color = new int[]{255, 255, 255}; delLbl.render(d);
        }
    }
}
